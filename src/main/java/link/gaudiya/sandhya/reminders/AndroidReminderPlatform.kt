/*
 * Puts reminder entries on the Android alarm, job and notification services. prepare must run
 * before post, because post gives up on a channel that does not exist yet, and access reports the
 * same switches so callers can tell why nothing shows. schedule and cancel build the same
 * broadcast to ReminderReceiver from the entry's id, so a later schedule replaces an earlier alarm
 * and cancel finds it. A tap on a posted reminder opens MainActivity on the entry's date.
 */
package link.gaudiya.sandhya.reminders

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import link.gaudiya.sandhya.MainActivity
import link.gaudiya.sandhya.R

/**
 * Android side of reminders: channels, alarms, the periodic refresh job and notifications.
 */
class AndroidReminderPlatform(private val context: Context) : ReminderPlatform {
    private val notifications = context.getSystemService(NotificationManager::class.java)
    private val alarms = context.getSystemService(AlarmManager::class.java)

    override fun prepare(language: String) {
        val localized = localizedContext(context, language)
        // Creating an existing channel only renames it, so names follow the language.
        CHANNELS.forEach { (id, name) ->
            notifications.createNotificationChannel(
                NotificationChannel(id, localized.getString(name), NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
    }

    /**
     * Exact alarms count as allowed below API 31, where canScheduleExactAlarms does not exist and
     * the check is skipped.
     */
    override fun access() = ReminderAccess(
        notifications = NotificationManagerCompat.from(context).areNotificationsEnabled(),
        exact = Build.VERSION.SDK_INT < 31 || alarms.canScheduleExactAlarms(),
        practice = channelAllowed("practice"),
        festival = channelAllowed("festival"),
        renewal = channelAllowed("renewal"),
    )

    // A channel not created yet is not blocked.
    private fun channelAllowed(id: String) =
        notifications.getNotificationChannel(id)?.importance != NotificationManager.IMPORTANCE_NONE

    /**
     * FLAG_UPDATE_CURRENT makes the new token replace the one in an alarm already scheduled for
     * the same entry. RTC_WAKEUP reads fireMillis as wall-clock epoch time and wakes the device,
     * and the AllowWhileIdle forms may fire during Doze.
     */
    override fun schedule(entry: ReminderEntry, token: String, mode: AlarmMode) {
        val alarm = alarmIntent(entry, PendingIntent.FLAG_UPDATE_CURRENT, token) ?: return
        when (mode) {
            AlarmMode.EXACT -> alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, entry.fireMillis, alarm)
            AlarmMode.INEXACT -> alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, entry.fireMillis, alarm)
            AlarmMode.NONE -> Unit
        }
    }

    /**
     * FLAG_NO_CREATE yields null when no alarm was ever made for the entry, leaving nothing to
     * cancel. Cancelling the PendingIntent as well stops later lookups from finding it.
     */
    override fun cancel(entry: ReminderEntry) {
        val alarm = alarmIntent(entry, PendingIntent.FLAG_NO_CREATE) ?: return
        alarms.cancel(alarm)
        alarm.cancel()
    }

    /**
     * The data Uri keeps entries whose request codes collide apart; extras do not count when
     * intents are matched, so cancel finds the alarm without the token.
     */
    private fun alarmIntent(entry: ReminderEntry, flags: Int, token: String? = null): PendingIntent? {
        val intent = Intent(context, ReminderReceiver::class.java)
            .setData(entryUri(entry))
            .putExtra("id", entry.id)
        token?.let { intent.putExtra("token", it) }
        return PendingIntent.getBroadcast(context, entry.id.hashCode(), intent, flags or PendingIntent.FLAG_IMMUTABLE)
    }

    override fun maintain(enabled: Boolean) {
        val scheduler = context.getSystemService(JobScheduler::class.java)
        if (!enabled) {
            scheduler.cancel(ReminderJobService.PERIODIC_ID)
            return
        }
        // Scheduling the same job id again would replace the pending job and restart its period,
        // so an existing job is kept.
        if (scheduler.getPendingJob(ReminderJobService.PERIODIC_ID) != null) return
        scheduler.schedule(
            JobInfo.Builder(ReminderJobService.PERIODIC_ID, ComponentName(context, ReminderJobService::class.java))
                .setPeriodic(REFRESH_PERIOD_MILLIS)
                .setPersisted(true)
                .build(),
        )
    }

    /**
     * Returns false without posting when notifications are off or the entry's channel is missing
     * or blocked, and also when notify throws.
     */
    override fun post(entry: ReminderEntry, language: String, delayed: Boolean): Boolean {
        val manager = NotificationManagerCompat.from(context)
        val channel = notifications.getNotificationChannel(entry.channel)
        if (!manager.areNotificationsEnabled() || channel == null ||
            channel.importance == NotificationManager.IMPORTANCE_NONE
        ) return false
        val text = if (delayed) {
            entry.body + "\n" + localizedContext(context, language).getString(R.string.reminder_delayed)
        } else entry.body
        // Tapping opens the entry's date; the Uri keeps each entry's extras apart.
        val open = Intent(context, MainActivity::class.java)
            .setData(entryUri(entry))
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Without a target date, the tap opens MainActivity with no notificationDate extra.
        entry.targetDate?.let { open.putExtra("notificationDate", it) }
        // With CLEAR_TOP and SINGLE_TOP on the intent, a running MainActivity gets the tap through
        // onNewIntent instead of as a new instance. FLAG_UPDATE_CURRENT refreshes the extras of
        // this entry's earlier intent.
        val content = PendingIntent.getActivity(
            context,
            entry.id.hashCode(),
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Posting under the id's hash replaces an earlier notification of the same entry instead
        // of adding a second one.
        return try {
            manager.notify(
                entry.id.hashCode(),
                NotificationCompat.Builder(context, entry.channel)
                    .setSmallIcon(R.drawable.ic_reminder)
                    .setContentTitle(entry.title)
                    .setContentText(text)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    .setContentIntent(content)
                    .setAutoCancel(true)
                    .build(),
            )
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Only notifications on the reminder channels go, so the update notification stays.
     */
    override fun dismissAll() {
        notifications.activeNotifications
            .filter { it.notification.channelId in CHANNELS.keys }
            .forEach { notifications.cancel(it.tag, it.id) }
    }

    private fun entryUri(entry: ReminderEntry) =
        Uri.Builder().scheme("sandhya").authority("reminder").appendPath(entry.id).build()

    private companion object {
        val CHANNELS = mapOf(
            "practice" to R.string.channel_practice,
            "festival" to R.string.channel_festival,
            "renewal" to R.string.channel_renewal,
        )

        // Twelve hours: 12 × 60 × 60 × 1000 = 43,200,000 ms.
        const val REFRESH_PERIOD_MILLIS = 12 * 60 * 60 * 1000L
    }
}
