/*
 * Builds the notification settings page and the reminder status summary it shows, both driven by a
 * shared `SandhyaModel`. Each switch reads its checked state from `model.preferences.reminders`,
 * and a change launches a coroutine that calls a setter with the new value. The master switch
 * takes a separate route. `enableNotifications` either saves the off state, asks for the Android
 * 13+ notification permission, or reports a grant straight to
 * `model.notificationPermissionResult`. The other switches stay disabled while the model is saving
 * or reminders are off, and festival detail switches also need festivals on.
 */
package link.gaudiya.sandhya

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import link.gaudiya.sandhya.reminders.AlarmMode
import link.gaudiya.sandhya.reminders.scheduledThrough

/**
 * Turns `reminderStatus.code` into a message; any code not listed, including unexpected ones,
 * shows the "reminders off" text. The "scheduled" branch uses `!!` on `until` and on
 * `preferences.place`, so a "scheduled" status requires both to be non-null, or composition throws
 * a NullPointerException.
 */
@Composable
fun ReminderSummary(model: SandhyaModel) {
    val reminderStatus = model.reminderStatus
    val text = when (reminderStatus.code) {
        "empty" -> stringResource(R.string.reminders_empty)
        "needs_location" -> stringResource(R.string.reminders_need_location)
        "blocked" -> stringResource(R.string.reminders_blocked)
        "exact_required" -> stringResource(R.string.reminders_exact_required)
        "expired" -> stringResource(R.string.reminders_expired)
        "not_scheduled" -> stringResource(R.string.reminders_not_scheduled)
        "failed" -> stringResource(R.string.reminders_failed)
        "scheduled" -> stringResource(
            R.string.reminders_until,
            scheduledThrough(
                reminderStatus.until!!,
                model.preferences.place!!.zone,
                model.preferences.language,
            ),
        )
        else -> stringResource(R.string.reminders_off)
    }
    // While `refreshingReminders` is true, the refreshing message replaces the status text and the
    // tag becomes "notificationStatus.refreshing". Otherwise the tag carries the code, for example
    // "notificationStatus.expired".
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            if (model.refreshingReminders) stringResource(R.string.reminders_refreshing) else text,
            modifier = Modifier.testTag(
                if (model.refreshingReminders) {
                    "notificationStatus.refreshing"
                } else {
                    "notificationStatus.${reminderStatus.code}"
                },
            ),
        )
        // The delivery mode line appears only for a scheduled status, and its tag uses the enum
        // name, for example "notificationMode.EXACT".
        if (reminderStatus.code == "scheduled") {
            val label = stringResource(
                if (reminderStatus.mode == AlarmMode.EXACT) R.string.reminders_exact else R.string.reminders_inexact,
            )
            Text(
                label,
                modifier = Modifier.testTag("notificationMode.${reminderStatus.mode.name}"),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Blocked-channel warnings show only while reminders are enabled, so a blocked channel
        // goes unmentioned when reminders are switched off.
        if (model.preferences.reminders.enabled && reminderStatus.blockedPractice) {
            Text(
                stringResource(R.string.practice_channel_blocked),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (model.preferences.reminders.enabled && reminderStatus.blockedFestival) {
            Text(
                stringResource(R.string.festival_channel_blocked),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
fun NotificationSettingsScreen(model: SandhyaModel, onBack: () -> Unit, onPlace: () -> Unit) {
    // The permission launcher is registered during composition, and its result goes to
    // `model.notificationPermissionResult`. This is the same callback `enableNotifications` calls
    // directly when no request is needed.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        model::notificationPermissionResult,
    )
    // Remembered so the "cannot open" message survives recomposition until the next attempt to
    // open settings.
    val openingFailed = remember { mutableStateOf(false) }
    val reminders = model.preferences.reminders

    // Adds `FLAG_ACTIVITY_NEW_TASK` and records whether `startActivity` threw, for example when no
    // activity handles the intent. A successful open sets the flag back to false, which clears an
    // earlier error message.
    fun openSettings(intent: Intent) {
        openingFailed.value = runCatching {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.isFailure
    }

    PageHeader(stringResource(R.string.notifications), onBack)
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        SurfaceCard {
            // The master switch is usable only when nothing is saving and a place has been chosen.
            // Its change handler is the `EnableReference` built from the scope, context, launcher
            // and model.
            ReminderSwitch(
                stringResource(R.string.allow_notifications),
                "allowNotifications",
                reminders.enabled,
                !model.saving && model.preferences.place != null,
                EnableReference(scope, context, permission, model),
            )
            ReminderSummary(model)
            if (model.notificationPermissionDenied) {
                Text(
                    stringResource(R.string.reminders_permission_denied),
                    modifier = Modifier.testTag("notificationPermissionDenied"),
                )
            }
            // With no place chosen, a button calls `onPlace` so the user can pick one. Until then
            // the master switch stays disabled.
            if (model.preferences.place == null) {
                TextButton(onClick = onPlace, content = NotificationUISingletons.chooseLocationLambda)
            }
        }
        SurfaceCard {
            Text(stringResource(R.string.sandhya_reminders), color = MaterialTheme.colorScheme.primary)
            // Each change runs in the scope from `rememberCoroutineScope`, so work still pending
            // is cancelled when this screen leaves composition.
            ReminderSwitch(
                stringResource(R.string.notify_before),
                "notifyBefore",
                reminders.before,
                reminders.enabled && !model.saving,
            ) { enabled -> scope.launch { setNotifyBefore(model, enabled) } }
            ReminderSwitch(
                stringResource(R.string.notify_at_time),
                "notifyAtTime",
                reminders.atTime,
                reminders.enabled && !model.saving,
            ) { enabled -> scope.launch { setNotifyAtTime(model, enabled) } }
        }
        SurfaceCard {
            Text(stringResource(R.string.festival_reminders), color = MaterialTheme.colorScheme.primary)
            ReminderSwitch(
                stringResource(R.string.notify_festivals),
                "festivalNotifications",
                reminders.festivals,
                reminders.enabled && !model.saving,
            ) { enabled -> scope.launch { setFestivals(model, enabled) } }
            // Festival detail switches also require the festivals switch. With reminders on and
            // festivals off, these switches are disabled but still show their stored values.
            ReminderSwitch(
                stringResource(R.string.notify_previous_day),
                "notifyFestivalPreviousDay",
                reminders.previousDay,
                reminders.enabled && reminders.festivals && !model.saving,
            ) { enabled -> scope.launch { setPreviousDay(model, enabled) } }
            ReminderSwitch(
                stringResource(R.string.notify_brahma),
                "notifyFestivalBrahmaMuhurta",
                reminders.brahma,
                reminders.enabled && reminders.festivals && !model.saving,
            ) { enabled -> scope.launch { setBrahma(model, enabled) } }
            ReminderSwitch(
                stringResource(R.string.notify_parana_start),
                "notifyFestivalParanaStart",
                reminders.paranaStart,
                reminders.enabled && reminders.festivals && !model.saving,
            ) { enabled -> scope.launch { setParanaStart(model, enabled) } }
            Text(
                stringResource(R.string.festival_reminders_note),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        SurfaceCard {
            Text(stringResource(R.string.reminder_delivery), color = MaterialTheme.colorScheme.primary)
            Text(
                stringResource(R.string.reminder_delivery_note),
                style = MaterialTheme.typography.bodySmall,
            )
            ReminderSwitch(
                stringResource(R.string.allow_inexact_reminders),
                "allowInexactReminders",
                reminders.allowInexact,
                reminders.enabled && !model.saving,
            ) { enabled -> scope.launch { setAllowInexact(model, enabled) } }
            // The exact-alarm button appears only on API 31+ and only when the status says exact
            // alarms are not allowed. It opens the system page for this package through a
            // "package:" URI.
            if (Build.VERSION.SDK_INT >= 31 && !model.reminderStatus.exactAllowed) {
                TextButton(
                    onClick = { openSettings(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}"))) },
                    modifier = Modifier.testTag("exactAlarmSettings"),
                    content = NotificationUISingletons.allowExactRemindersLambda,
                )
            }
            Text(
                stringResource(R.string.reminder_system_limits),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        SurfaceCard {
            // Disabled while a refresh is in progress, so it cannot be pressed again until the
            // model clears `refreshingReminders`.
            TextButton(
                onClick = RefreshRemindersReference(model),
                modifier = Modifier.testTag("refreshNotifications"),
                enabled = !model.refreshingReminders,
                content = NotificationUISingletons.refreshRemindersLambda,
            )
            TextButton(
                onClick = { model.testNotification() },
                modifier = Modifier.testTag("testNotification"),
                content = NotificationUISingletons.testNotificationLambda,
            )
            // A null result shows nothing. True or false picks the sent or blocked message and the
            // tag "testNotificationResult.true" or "testNotificationResult.false".
            model.testNotificationResult?.let { delivered ->
                Text(
                    stringResource(
                        if (delivered) R.string.test_notification_sent else R.string.test_notification_blocked,
                    ),
                    modifier = Modifier.testTag("testNotificationResult.$delivered"),
                )
            }
            // Opens the system notification page for this app, passing the package name as
            // `EXTRA_APP_PACKAGE`.
            TextButton(
                onClick = {
                    openSettings(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                    )
                },
                modifier = Modifier.testTag("androidNotificationSettings"),
                content = NotificationUISingletons.androidNotificationSettingsLambda,
            )
            Text(
                stringResource(R.string.reminder_horizon_note),
                style = MaterialTheme.typography.bodySmall,
            )
            // Shown after either settings button fails to start its activity, and stays until a
            // later open succeeds.
            if (openingFailed.value) {
                Text(stringResource(R.string.cannot_open_link))
            }
        }
        // Any non-null `saveError` shows the same generic write-failure message; the error itself
        // is not displayed.
        model.saveError?.let {
            Text(stringResource(R.string.preferences_write_failed), color = MaterialTheme.colorScheme.error)
        }
    }
}

// Turning reminders off saves at once; turning them on first asks for the notification permission on Android 13+.
internal fun enableNotifications(
    scope: CoroutineScope,
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    model: SandhyaModel,
    enabled: Boolean,
) {
    // The off path saves a copy of the reminder preferences with only `enabled` changed. It
    // returns early, so turning reminders off never triggers a permission check.
    if (!enabled) {
        scope.launch {
            model.chooseReminderPreferences(model.preferences.reminders.copy(enabled = false))
        }
        return
    }
    // `POST_NOTIFICATIONS` is a runtime permission only from API 33. Below that, or when the
    // permission is already granted, the grant is reported as true at once. Otherwise the answer
    // arrives later, through the launcher, at the same model callback.
    if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        permission.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        model.notificationPermissionResult(true)
    }
}

/**
 * A controlled switch: it shows `checked` and does not flip by itself, so it moves only once
 * `change` leads to new model state. The label takes the remaining row width, which keeps the
 * switch at the end, and `tag` is set on the switch for tests.
 */
@Composable
private fun ReminderSwitch(
    label: String,
    tag: String,
    checked: Boolean,
    enabled: Boolean,
    change: (Boolean) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked, change, modifier = Modifier.testTag(tag), enabled = enabled)
    }
}
