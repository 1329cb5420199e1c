/*
 * Key function that ignores the value it gets and always yields null.
 */
package link.gaudiya.sandhya

object PlaceScreenNoItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
