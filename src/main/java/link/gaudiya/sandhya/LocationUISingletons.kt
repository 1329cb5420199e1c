/*
 * Holds composable text labels, each built once when the object initializes so callers reuse one
 * instance; stringResource looks the text up during composition, so it follows the current
 * configuration.
 */
package link.gaudiya.sandhya

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

object LocationUISingletons {
    val openSettingsLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.open_settings)) }
    val confirmLocationLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.confirm_location)) }
    val cancelLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
    /**
     * No RowScope receiver here, so this fits plain composable slots.
     */
    val timeZoneLambda: @Composable () -> Unit = { Text(stringResource(R.string.time_zone)) }
    val placeNameLambda: @Composable () -> Unit = { Text(stringResource(R.string.place_name)) }
}
