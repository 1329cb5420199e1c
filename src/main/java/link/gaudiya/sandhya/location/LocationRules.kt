package link.gaudiya.sandhya.location

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import link.gaudiya.sandhya.core.CalendarPlace

object LocationRules {
    private const val EARTH_RADIUS_METERS = 6_371_000.0

    // Extra distance beyond both accuracies before a move counts, so GPS jitter is not a move.
    private const val MARGIN_METERS = 5_000.0

    /**
     * True when the fix lies farther from the saved place than both accuracies plus the margin.
     */
    fun movedEnough(place: CalendarPlace, savedAccuracy: Double, fix: GeoFix): Boolean =
        distance(place.latitude, place.longitude, fix.latitude, fix.longitude) >
            savedAccuracy + fix.accuracy + MARGIN_METERS

    // Haversine great-circle distance in metres.
    private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_RADIUS_METERS * asin(min(1.0, sqrt(h)))
    }
}
