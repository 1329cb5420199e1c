/*
 * Turns a content-type function on strings into a lookup by list index.
 */
package link.gaudiya.sandhya

class SourceItemContentTypeAt(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
