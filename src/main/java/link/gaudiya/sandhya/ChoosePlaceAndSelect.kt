/*
 * Turns a place choice into a no-argument callback that starts the suspending choice in a
 * coroutine in the given scope.
 */
package link.gaudiya.sandhya

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import link.gaudiya.sandhya.core.CalendarPlace

internal class ChoosePlaceAndSelect(
    private val scope: CoroutineScope,
    private val model: SandhyaModel,
    private val place: CalendarPlace,
    private val onSelected: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // onSelected runs only when choosePlace reports true.
            if (model.choosePlace(place)) {
                onSelected()
            }
        }
    }
}
