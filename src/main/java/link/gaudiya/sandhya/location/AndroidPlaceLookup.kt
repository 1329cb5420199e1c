/*
 * Turns place names into coordinates, and coordinates into a place name, through the platform
 * Geocoder, asking for up to five addresses in the chosen language. search and name differ only in
 * how they pick a name from each Address. Both go through addresses, which runs the call off the
 * main thread and gives up after fifteen seconds.
 */
package link.gaudiya.sandhya.location

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import java.io.IOException
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class AndroidPlaceLookup(private val context: Context) : PlaceLookup {
    /**
     * An address is dropped when it has no non-blank name field or lacks either coordinate. Kept
     * names are trimmed but not checked against FoundPlace.valid.
     */
    override suspend fun search(query: String, language: String): List<FoundPlace> =
        addresses(
            language,
            { listener -> getFromLocationName(query, MAX_RESULTS, listener) },
            { getFromLocationName(query, MAX_RESULTS) },
        ).mapNotNull { address ->
            val name = listOf(address.featureName, address.locality, address.getAddressLine(0))
                .firstOrNull { !it.isNullOrBlank() }
            if (name != null && address.hasLatitude() && address.hasLongitude()) {
                FoundPlace(name.trim(), address.latitude, address.longitude)
            } else null
        }

    /**
     * Takes the first address with a locality, sub-admin area or admin area, preferred in that
     * order, and gives null when none has one.
     */
    override suspend fun name(fix: GeoFix, language: String): String? =
        addresses(
            language,
            { listener -> getFromLocation(fix.latitude, fix.longitude, MAX_RESULTS, listener) },
            { getFromLocation(fix.latitude, fix.longitude, MAX_RESULTS) },
        ).firstNotNullOfOrNull { address ->
            listOf(address.locality, address.subAdminArea, address.adminArea)
                .firstOrNull { !it.isNullOrBlank() }
        }?.trim()

    /**
     * From API 33 the listener form is used: the blocking one goes through the system service, and
     * Robolectric's ShadowGeocoder answers only the listener form of the name search.
     */
    @Suppress("DEPRECATION")
    private suspend fun addresses(
        language: String,
        listen: Geocoder.(Geocoder.GeocodeListener) -> Unit,
        block: Geocoder.() -> List<Address>?,
    ): List<Address> {
        // With no geocoder service the call fails at once with this message instead of returning
        // an empty list.
        if (!Geocoder.isPresent()) throw IllegalStateException("geocoder_missing")
        val geocoder = Geocoder(context, Locale.forLanguageTag(language))
        // On timeout this throws TimeoutCancellationException to the caller, and a listener answer
        // that arrives later is ignored by the cancelled continuation.
        return withTimeout(LOOKUP_TIMEOUT_MILLIS) {
            withContext(Dispatchers.IO) {
                if (Build.VERSION.SDK_INT >= 33) {
                    suspendCancellableCoroutine { continuation ->
                        geocoder.listen(object : Geocoder.GeocodeListener {
                            override fun onGeocode(addresses: MutableList<Address>) =
                                continuation.resume(addresses.toList())

                            // A failed listener lookup surfaces as an IOException carrying the
                            // geocoder's message.
                            override fun onError(errorMessage: String?) =
                                continuation.resumeWithException(IOException(errorMessage))
                        })
                    }
                } else {
                    // Interruption lets the timeout end a blocking call that honours it.
                    runInterruptible { geocoder.block().orEmpty() }
                }
            }
        }
    }

    private companion object {
        const val LOOKUP_TIMEOUT_MILLIS = 15_000L
        const val MAX_RESULTS = 5
    }
}
