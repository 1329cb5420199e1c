/*
 * Click handler that hands a chosen search result to the model's selectSearchResult.
 */
package link.gaudiya.sandhya

import link.gaudiya.sandhya.location.FoundPlace

internal class SelectFoundPlaceClick(
    private val model: SandhyaModel,
    private val found: FoundPlace,
) : () -> Unit {
    override fun invoke() {
        model.selectSearchResult(found)
    }
}
