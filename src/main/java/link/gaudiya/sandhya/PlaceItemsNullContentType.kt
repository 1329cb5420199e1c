package link.gaudiya.sandhya

// Default content type for list items: none.
object PlaceItemsNullContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
