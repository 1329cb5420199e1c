/*
 * Keeps the app's fixed pieces of composable UI as ready-made lambdas in one object, so each is
 * built once and the same instance is passed on every recomposition. Each lambda draws one or more
 * Text elements from string resources, coloured with the app's Gold and Muted colours or with
 * MaterialTheme colours. The receiver type of each lambda decides where it fits: plain ones suit
 * slots typed as () -> Unit, RowScope ones suit row-based content slots such as Material3 button
 * content, LazyItemScope ones go inside lazy list items, and ColumnScope ones stack their texts
 * vertically.
 */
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
     * The back arrow is a single glyph at 32sp, two sp larger than the day-step arrows below, so
     * it can be told apart from them.
     */
    internal val backArrowLambda: @Composable () -> Unit =
        @Composable {
            Text(
                text = "‹",
                fontSize = 32.sp,
                color = Gold,
            )
        }

    /**
     * Wraps SliderMark in a stored lambda, so a slot that takes a composable gets the same
     * instance every time.
     */
    internal val sliderMarkLambda: @Composable () -> Unit = @Composable { SliderMark() }

    /**
     * The previous-day and next-day arrows share a size and colour and differ only in the glyph,
     * so they look like a matched pair.
     */
    internal val previousDayLambda: @Composable () -> Unit =
        @Composable {
            Text(
                text = "‹",
                fontSize = 30.sp,
                color = Gold,
            )
        }

    internal val nextDayLambda: @Composable () -> Unit =
        @Composable {
            Text(
                text = "›",
                fontSize = 30.sp,
                color = Gold,
            )
        }

    /**
     * A RowScope receiver lets this lambda serve directly as the content of a row-based container,
     * for example a Material3 Button.
     */
    internal val backTodayLambda: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.back_today))
        }

    internal val confirmLocationZoneLambda: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.confirm_location_zone))
        }

    internal val locationLambda: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.location))
        }

    internal val chooseCityLambda: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.choose_city))
        }

    internal val notificationsLambda: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.notifications))
        }

    /**
     * The LazyItemScope receiver means this heading is emitted from inside a lazy list item, where
     * it titles the offline city list in Gold.
     */
    internal val offlineCitiesLambda: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Text(
                text = stringResource(R.string.offline_cities),
                style = MaterialTheme.typography.titleMedium,
                color = Gold,
            )
        }

    internal val searchCitiesLambda: @Composable () -> Unit =
        @Composable {
            Text(stringResource(R.string.search_cities))
        }

    /**
     * The empty-list message uses Muted so it reads as secondary text rather than as content.
     */
    internal val noCitiesLambda: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Text(
                stringResource(R.string.no_cities),
                color = Muted,
            )
        }

    internal val manualEntryLambda: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.manual_entry))
        }

    internal val placeNameLambda: @Composable () -> Unit =
        @Composable {
            Text(stringResource(R.string.place_name))
        }

    internal val latitudeLambda: @Composable () -> Unit =
        @Composable {
            Text(stringResource(R.string.latitude))
        }

    internal val longitudeLambda: @Composable () -> Unit =
        @Composable {
            Text(stringResource(R.string.longitude))
        }

    internal val timeZoneLambda: @Composable () -> Unit =
        @Composable {
            Text(stringResource(R.string.time_zone))
        }

    internal val zoneNoteLambda: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Text(
                stringResource(R.string.zone_note),
                color = Muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }

    /**
     * The "invalidPlace" test tag lets UI tests find this message, and the theme's error colour
     * marks it as a validation failure.
     */
    internal val invalidPlaceLambda: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Text(
                text = stringResource(R.string.invalid_place),
                modifier = Modifier.testTag("invalidPlace"),
                color = MaterialTheme.colorScheme.error,
            )
        }

    internal val useCoordinatesLambda: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.use_coordinates))
        }

    /**
     * The four texts render top to bottom in the order written: a Gold heading, the calculation
     * note, then the polar and privacy notes in Muted.
     */
    internal val aboutLambda: @Composable ColumnScope.() -> Unit =
        @Composable {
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

    internal val privacyPolicyLambda: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.privacy_policy))
        }

    internal val supportEmailLambda: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.support_email))
        }

    internal val sourcesLambda: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.sources))
        }

    internal val updatesLambda: @Composable ColumnScope.() -> Unit =
        @Composable {
            Text(
                text = stringResource(R.string.updates),
                color = Gold,
            )
            // Passes BuildConfig.VERSION_NAME as the format argument of the version string, so the
            // shown version always matches the build.
            Text(stringResource(R.string.version, BuildConfig.VERSION_NAME))
        }

    /**
     * The retry label is plain text in RowScope, so its look comes from whatever row-based
     * container hosts it.
     */
    internal val retryLambda: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.retry))
        }
}
