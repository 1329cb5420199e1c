/*
 * Posts a test notification titled and worded in the language the coordinator supplies, returning
 * false if anything throws, Errors included.
 */
package link.gaudiya.sandhya

import link.gaudiya.sandhya.reminders.Reminders
import link.gaudiya.sandhya.reminders.localizedContext

internal fun SandhyaModel.postTestNotification(): Boolean = try {
    Reminders.coordinator(getApplication()).testNotification { language ->
        val titled = localizedContext(getApplication(), language)
        titled.getString(R.string.test_notification_title) to
            titled.getString(R.string.test_notification_body)
    }
} catch (_: Throwable) {
    false
}
