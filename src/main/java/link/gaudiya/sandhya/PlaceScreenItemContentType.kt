/*
 * Adapts a per-item content-type function to lookups by position in items.
 */
package link.gaudiya.sandhya

class PlaceScreenItemContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
