/*
 * Turns a per-item key function into one indexed by position in items.
 */
package link.gaudiya.sandhya

class PlaceScreenItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
