/*
 * Turns a key function on string pairs into a key lookup by index.
 */
package link.gaudiya.sandhya

class ItemKeyAt(
    private val key: (Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
