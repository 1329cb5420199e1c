/*
 * Replaces Geocoder's listener-based name and coordinate lookups with answers drawn from one
 * address list held in the companion object. Both lookups go through answer, which calls the
 * listener at once or, while hold is set, queues the call until release.
 */
package link.gaudiya.sandhya

import android.location.Address
import android.location.Geocoder
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowGeocoder

/**
 * Geocoder for every test class (robolectric.properties): one answer for all instances, since
 * AndroidPlaceLookup makes a new Geocoder per call. isPresent follows ShadowGeocoder.setIsPresent.
 * With [hold] set, answers wait until [release].
 */
@Implements(Geocoder::class)
class GeocoderStandIn {
    @Implementation(minSdk = 33)
    fun getFromLocationName(name: String, maxResults: Int, listener: Geocoder.GeocodeListener) =
        answer(maxResults, listener)

    @Implementation(minSdk = 33)
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int, listener: Geocoder.GeocodeListener) =
        answer(maxResults, listener)

    companion object {
        @Volatile var addresses: List<Address> = emptyList()
        @Volatile var hold = false
        private val held = CopyOnWriteArrayList<() -> Unit>()
        val waiting get() = held.size

        @JvmStatic
        @Implementation
        fun isPresent(): Boolean =
            ShadowGeocoder::class.java.getDeclaredField("isPresent").apply { isAccessible = true }.getBoolean(null)

        private fun answer(maxResults: Int, listener: Geocoder.GeocodeListener) {
            // The list is cut to maxResults and copied when the request arrives, so a held answer
            // keeps the addresses that were set at request time.
            val result = addresses.take(maxResults).toMutableList()
            if (hold) held += { listener.onGeocode(result) } else listener.onGeocode(result)
        }

        // Snapshots and empties the queue before calling, so each held answer runs once.
        fun release() = held.toList().also { held.clear() }.forEach { it() }

        @JvmStatic
        @Resetter
        fun reset() {
            addresses = emptyList()
            hold = false
            held.clear()
        }
    }
}
