/*
 * Keeps each update-related label as a composable lambda held in an object field, so the same
 * lambda instance is reused on every recomposition rather than rebuilt. Each lambda renders one
 * Text whose string comes from stringResource, so it follows the current locale and configuration.
 */
package link.gaudiya.sandhya

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsUpdateUIKt {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons such as TextButton.
     */
    val openSettingsLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.update_open_settings))
    }
    /**
     * Shows the same cancel string as cancelUpdateLambda, but the two are kept as separate fields.
     */
    val laterLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
    /**
     * Unlike the others, this and installPermissionBodyLambda take no RowScope receiver, so they
     * fit plain composable slots.
     */
    val installPermissionTitleLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.update_install_permission))
    }
    val installPermissionBodyLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.update_install_permission_body))
    }
    val checkUpdatesLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.update_check))
    }
    val cancelUpdateLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
    val installUpdateLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.update_install))
    }
    val downloadUpdateLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.update_download))
    }
    val enableNotificationsLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.update_enable_notifications))
    }
}
