package link.gaudiya.sandhya.location

import link.gaudiya.sandhya.core.validCoordinates
import link.gaudiya.sandhya.core.validPlaceName

/**
 * A named position from a search or a reverse lookup.
 */
data class FoundPlace(
    val name: String,
    val latitude: Double,
    val longitude: Double,
) {
    val valid: Boolean
        get() = validPlaceName(name) && validCoordinates(latitude, longitude)
}
