/*
 * Listens for boot, package replacement, clock and timezone changes, and changes to the
 * exact-alarm permission. In response it schedules a ReminderJobService job to run at once, so the
 * receiver itself does no reminder work.
 */
package link.gaudiya.sandhya.reminders

import android.app.AlarmManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

class RestoreRemindersReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        // Any other action returns without scheduling anything.
        if (intent.action !in actions) {
            return
        }
        // Reusing the fixed REFRESH_ID replaces a still-pending restore job instead of queuing
        // another.
        val info =
            JobInfo.Builder(
                ReminderJobService.REFRESH_ID,
                ComponentName(context, ReminderJobService::class.java),
            )
                .setMinimumLatency(0)
                .setOverrideDeadline(0)
                .build()
        // A minimum latency of zero together with a zero override deadline asks the scheduler to
        // run the job right away.
        context.getSystemService(JobScheduler::class.java).schedule(info)
    }

    private companion object {
        val actions =
            listOf(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED,
                AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED,
            )
    }
}
