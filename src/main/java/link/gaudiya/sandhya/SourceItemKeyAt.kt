/*
 * Maps a list index to the key of that string item.
 */
package link.gaudiya.sandhya

class SourceItemKeyAt(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
