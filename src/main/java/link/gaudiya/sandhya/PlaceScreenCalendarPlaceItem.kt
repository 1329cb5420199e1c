/*
 * Builds the lazy-list item content for one calendar place: the lambda fetches the place at the
 * given index, shows PlaceSummaryText inside a SurfaceCard, and makes the card clickable with a
 * remembered ChoosePlaceAndSelect built from scope, model, place and onSelected.
 */
package link.gaudiya.sandhya

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.CoroutineScope
import link.gaudiya.sandhya.core.CalendarPlace

/**
 * The index must lie within items, since items[index] throws otherwise; while model.saving is true
 * the card ignores clicks; the test tag joins timeZoneID and latitude.
 */
fun PlaceScreenCalendarPlaceItem(
    items: List<CalendarPlace>,
    model: SandhyaModel,
    scope: CoroutineScope,
    onSelected: () -> Unit,
    language: String,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val place = items[index]
    val enabled = !model.saving
    // The action is kept until scope, model, place or onSelected changes.
    val onClick =
        remember(scope, model, place, onSelected) {
            ChoosePlaceAndSelect(scope, model, place, onSelected)
        }
    SurfaceCard(
        modifier =
            Modifier
                .clickable(
                    enabled = enabled,
                    onClick = onClick,
                ).testTag("place.${place.timeZoneID}.${place.latitude}"),
        content =
            PlaceSummaryText(place, language),
    )
}
