package link.gaudiya.sandhya.location

/**
 * A position from the device, accuracy in metres. Fixes coarser than 25_000 m, the most that
 * PreferencesStore keeps, are not valid.
 */
data class GeoFix(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double,
) {
    val valid: Boolean
        get() = latitude.isFinite() && longitude.isFinite() && accuracy.isFinite() &&
            latitude in -90.0..90.0 && longitude in -180.0..180.0 && accuracy in 0.0..25_000.0
}
