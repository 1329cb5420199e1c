package link.gaudiya.sandhya.location

interface LocationSource {
    fun permitted(): Boolean
    fun enabled(): Boolean
    fun precise(): Boolean

    /**
     * onError receives a LocationMessage code and may run before watch returns. The returned
     * function stops the updates.
     */
    fun watch(onFix: (GeoFix) -> Unit, onError: (String) -> Unit): () -> Unit
}
