/*
 * Key function that ignores its item and always returns null.
 */
package link.gaudiya.sandhya

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
