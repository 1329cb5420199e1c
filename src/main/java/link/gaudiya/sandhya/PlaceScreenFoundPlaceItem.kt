/*
 * Builds the lazy-list item content for one search result: the lambda takes the FoundPlace at the
 * given index, renders FoundPlaceText in a SurfaceCard, and attaches a SelectFoundPlaceClick
 * remembered per model and place.
 */
package link.gaudiya.sandhya

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import link.gaudiya.sandhya.location.FoundPlace

/**
 * Clicks are disabled while model.saving is true; the test tag is made of latitude and longitude.
 */
fun PlaceScreenFoundPlaceItem(
    items: List<FoundPlace>,
    model: SandhyaModel,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val place = items[index]
    val enabled = !model.saving
    val onClick = remember(model, place) { SelectFoundPlaceClick(model, place) }
    SurfaceCard(
        modifier =
            Modifier
                .clickable(
                    enabled = enabled,
                    onClick = onClick,
                ).testTag("searchResult.${place.latitude}.${place.longitude}"),
        content =
            FoundPlaceText(place),
    )
}
