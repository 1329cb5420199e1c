/*
 * Reports location permission and switch state, and streams device positions from the GPS, network
 * and fused providers into one listener, turned into GeoFix values. watch registers every listed
 * provider that is enabled and hands back a function that unregisters them. Errors reach onError
 * as short codes rather than being thrown. Callers are expected to call the returned function when
 * done.
 */
package link.gaudiya.sandhya.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

class AndroidLocationSource(private val context: Context) : LocationSource {
    private val manager = context.getSystemService(LocationManager::class.java)

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    override fun permitted() =
        granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION)

    override fun enabled() = LocationManagerCompat.isLocationEnabled(manager)

    override fun precise() = granted(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Returns the stop function on every path. On the error paths it has already run once, and
     * calling it again only repeats removeUpdates inside runCatching.
     */
    override fun watch(onFix: (GeoFix) -> Unit, onError: (String) -> Unit): () -> Unit {
        val listener = LocationListener { location -> onFix(location.fix()) }
        val stop = { runCatching { manager.removeUpdates(listener) }; Unit }
        try {
            // Passive and other providers are left out; each enabled one below feeds the same listener.
            val providers = manager.getProviders(true).filter { it in PROVIDERS }
            if (providers.isEmpty()) {
                onError("location_disabled")
                return {}
            }
            providers.forEach {
                // Zero time and zero distance ask for every update, and the main looper means
                // onFix runs on the main thread.
                manager.requestLocationUpdates(it, 0L, 0f, listener, Looper.getMainLooper())
            }
        } catch (_: SecurityException) {
            stop()
            onError("location_denied")
        } catch (_: Exception) {
            stop()
            onError("location_unavailable")
        }
        return stop
    }

    private companion object {
        val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused")

        // A fix without an accuracy counts as the coarsest one GeoFix accepts.
        const val UNKNOWN_ACCURACY = 25_000.0

        fun Location.fix() = GeoFix(
            latitude,
            longitude,
            if (hasAccuracy()) accuracy.toDouble() else UNKNOWN_ACCURACY,
        )
    }
}
