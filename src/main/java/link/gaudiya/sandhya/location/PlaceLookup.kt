package link.gaudiya.sandhya.location

interface PlaceLookup {
    suspend fun search(query: String, language: String): List<FoundPlace>

    /**
     * Null when the position has no usable name.
     */
    suspend fun name(fix: GeoFix, language: String): String?
}
