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
 * Renders the calendar place at a given index as a clickable card, labelled in language.
 */
class PlaceScreenCalendarPlaceItem(
    private val items: List<CalendarPlace>,
    private val model: SandhyaModel,
    private val scope: CoroutineScope,
    private val onSelected: () -> Unit,
    private val language: String,
) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * The scope parameter here is the lazy item scope and shadows the CoroutineScope property.
     */
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val place = items[index]
        val modifier = Modifier
        val enabled = !model.saving
        // this.scope is the CoroutineScope property, not the parameter. The action is kept until
        // scope, model, place or onSelected changes.
        val onClick =
            remember(this.scope, model, place, onSelected) {
                PlaceSelectAction(this.scope, model, place, onSelected)
            }
        // Clicks are ignored while the model is saving.
        SurfaceCard(
            modifier =
                modifier
                    .clickable(
                        enabled = enabled,
                        onClick = onClick,
                    ).testTag("place.${place.timeZoneID}.${place.latitude}"),
            content =
                CalendarPlaceCardContent(place, language),
        )
    }
}
