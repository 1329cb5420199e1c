/*
 * Holds five composable labels with a RowScope receiver, matching the content slot of Material 3
 * buttons; as object fields, each lambda is one shared instance, not rebuilt on every
 * recomposition.
 */
package link.gaudiya.sandhya

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

object NotificationUISingletons {
    /**
     * The body emits only Text, so its placement comes from the calling row.
     */
    val chooseLocationLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.choose_location)) }
    val allowExactRemindersLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.allow_exact_reminders)) }
    val refreshRemindersLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.refresh_reminders)) }
    val testNotificationLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.test_notification)) }
    val androidNotificationSettingsLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.android_notification_settings)) }
}
