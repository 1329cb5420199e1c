package link.gaudiya.sandhya

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

@Suppress("ktlint:standard:function-naming", "ktlint:standard:class-naming")
object ComposableSingletonsSandhyaAppKt {
    /**
     * This "‹" is drawn at 32.sp, while the one below is drawn at 30.sp.
     */
    internal val `lambda$-1410806578`: @Composable () -> Unit =
        @Composable {
            Text(
                text = "‹",
                fontSize = 32.sp,
                color = Gold,
            )
        }

    internal val `lambda$1224240918`: @Composable () -> Unit = @Composable { SliderMark() }

    internal val `lambda$1057650382`: @Composable () -> Unit =
        @Composable {
            Text(
                text = "‹",
                fontSize = 30.sp,
                color = Gold,
            )
        }

    internal val `lambda$-619869129`: @Composable () -> Unit =
        @Composable {
            Text(
                text = "›",
                fontSize = 30.sp,
                color = Gold,
            )
        }

    /**
     * The RowScope receiver means this lambda can only fill slots that take RowScope content,
     * unlike the plain () -> Unit values.
     */
    internal val `lambda$-2014723272`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.back_today))
        }

    internal val `lambda$-574235710`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.confirm_location_zone))
        }

    internal val `lambda$655209401`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.location))
        }

    internal val `lambda$472187798`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.choose_city))
        }

    internal val `lambda$-87161984`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.notifications))
        }

    /**
     * The LazyItemScope receiver ties this header to use as an item inside a lazy list.
     */
    internal val `lambda$1340264895`: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Text(
                text = stringResource(R.string.offline_cities),
                style = MaterialTheme.typography.titleMedium,
                color = Gold,
            )
        }

    internal val `lambda$1696266842`: @Composable () -> Unit =
        @Composable {
            Text(stringResource(R.string.search_cities))
        }

    internal val `lambda$683169242`: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Text(
                stringResource(R.string.no_cities),
                color = Muted,
            )
        }

    internal val `lambda$-1500161868`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.manual_entry))
        }

    internal val `lambda$781297141`: @Composable () -> Unit =
        @Composable {
            Text(stringResource(R.string.place_name))
        }

    internal val `lambda$-914780244`: @Composable () -> Unit =
        @Composable {
            Text(stringResource(R.string.latitude))
        }

    internal val `lambda$1277733549`: @Composable () -> Unit =
        @Composable {
            Text(stringResource(R.string.longitude))
        }

    internal val `lambda$-824719954`: @Composable () -> Unit =
        @Composable {
            Text(stringResource(R.string.time_zone))
        }

    internal val `lambda$-257629291`: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Text(
                stringResource(R.string.zone_note),
                color = Muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }

    internal val `lambda$1629013549`: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // The tag gives UI tests a fixed handle on this message, so renaming it changes what
            // tag lookups match.
            Text(
                text = stringResource(R.string.invalid_place),
                modifier = Modifier.testTag("invalidPlace"),
                color = MaterialTheme.colorScheme.error,
            )
        }

    internal val `lambda$-1119089018`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.use_coordinates))
        }

    internal val `lambda$1100517144`: @Composable ColumnScope.() -> Unit =
        @Composable {
            // ColumnScope places these four texts top to bottom, so their order here is the order
            // shown.
            Text(
                text = stringResource(R.string.about_calculation),
                color = Gold,
            )
            Text(
                stringResource(R.string.calculation_note),
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = stringResource(R.string.polar_note),
                style = MaterialTheme.typography.bodyMedium,
                color = Muted,
            )
            Text(
                text = stringResource(R.string.privacy_note),
                style = MaterialTheme.typography.bodyMedium,
                color = Muted,
            )
        }

    internal val `lambda$-2087919180`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.privacy_policy))
        }

    internal val `lambda$1295585835`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.support_email))
        }

    internal val `lambda$458790892`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.sources))
        }

    internal val `lambda$-1670687530`: @Composable ColumnScope.() -> Unit =
        @Composable {
            Text(
                text = stringResource(R.string.updates),
                color = Gold,
            )
            Text(stringResource(R.string.version, BuildConfig.VERSION_NAME))
        }

    internal val `lambda$-438482765`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.retry))
        }
}
