/*
 * Turns a content-type function on string pairs into a lookup by list index.
 */
package link.gaudiya.sandhya

class ItemContentTypeAt(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
