package link.gaudiya.sandhya

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Each label lambda is held once in this object, so every caller passes the same instance on every
 * recomposition.
 */
internal object ComposableSingletonsUpdateUIKt {
    val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.update_open_settings))
    }
    val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
    /**
     * Unlike the others, this and lambda-4 take no RowScope receiver, so they fit plain composable
     * slots.
     */
    val `lambda-3`: @Composable () -> Unit = {
        Text(stringResource(R.string.update_install_permission))
    }
    val `lambda-4`: @Composable () -> Unit = {
        Text(stringResource(R.string.update_install_permission_body))
    }
    val `lambda-5`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.update_check))
    }
    val `lambda-6`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }
    val `lambda-7`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.update_install))
    }
    val `lambda-8`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.update_download))
    }
    val `lambda-9`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.update_enable_notifications))
    }
}
