package link.gaudiya.sandhya

import android.content.Context
import link.gaudiya.sandhya.reminders.Reminders
import link.gaudiya.sandhya.reminders.localizedContext

internal fun SandhyaModel.testNotificationResult(): Boolean = try {
    Reminders.coordinator(getApplication()).testNotification { context ->
        val titled = localizedContext(getApplication(), context)
        titled.getString(R.string.test_notification_title) to
            titled.getString(R.string.test_notification_body)
    }
} catch (_: Throwable) {
    false
}
