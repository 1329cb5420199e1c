package link.gaudiya.sandhya.location

/**
 * A place waiting for the user's confirmation. accuracy is in metres and only meaningful for GPS.
 */
data class PlaceCandidate(
    val id: Int,
    val found: FoundPlace,
    val origin: PlaceOrigin,
    val accuracy: Double = 0.0,
)
