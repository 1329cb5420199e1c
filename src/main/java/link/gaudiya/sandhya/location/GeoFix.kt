package link.gaudiya.sandhya.location

import link.gaudiya.sandhya.core.validCoordinates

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
        get() = validCoordinates(latitude, longitude) && accuracy.isFinite() && accuracy in 0.0..25_000.0
}
