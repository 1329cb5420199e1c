/*
 * Content-type function that ignores its argument and always returns null.
 */
package link.gaudiya.sandhya

object PlaceScreenNoItemContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
