/*
 * Looks up an item's key by index; the index must lie within items.
 */
package link.gaudiya.sandhya

class PlaceItemsKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
