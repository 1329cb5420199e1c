/*
 * Suspending form of choosing a place: calls onSelected only if choosePlace returns true.
 */
package link.gaudiya.sandhya

import link.gaudiya.sandhya.core.CalendarPlace

internal suspend fun choosePlaceThenSelect(
    model: SandhyaModel,
    place: CalendarPlace,
    onSelected: () -> Unit,
) {
    if (model.choosePlace(place)) {
        onSelected()
    }
}
