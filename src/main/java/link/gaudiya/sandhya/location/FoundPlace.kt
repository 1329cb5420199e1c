package link.gaudiya.sandhya.location

/**
 * A named position from a search or a reverse lookup.
 */
data class FoundPlace(
    val name: String,
    val latitude: Double,
    val longitude: Double,
) {
    val valid: Boolean
        get() = name.isNotBlank() && name.length <= 256 &&
            latitude.isFinite() && longitude.isFinite() &&
            latitude in -90.0..90.0 && longitude in -180.0..180.0
}
