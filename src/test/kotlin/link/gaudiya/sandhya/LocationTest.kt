/*
 * Drives SandhyaModel's place search, current-location request and daily location check against
 * Robolectric's LocationManager shadow and GeocoderStandIn. Each test sets geocoder addresses,
 * grants or denies location permission and switches providers. It then starts a model and feeds it
 * fixes through fix(), which runs the main looper so listeners see them. Candidates are confirmed
 * through confirm(), and the saved result is checked both on the model and through a fresh
 * PreferencesStore. The last test checks LocationRules.movedEnough directly.
 */
package link.gaudiya.sandhya

import android.Manifest
import android.app.Application
import android.location.Address
import android.location.Location
import android.location.LocationManager
import androidx.lifecycle.viewModelScope
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import link.gaudiya.sandhya.core.CalendarPlace
import link.gaudiya.sandhya.location.FoundPlace
import link.gaudiya.sandhya.location.GeoFix
import link.gaudiya.sandhya.location.LocationRules
import link.gaudiya.sandhya.location.PlaceOrigin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowGeocoder
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private lateinit var app: Application
    /**
     * A getter, so each use reaches the LocationManager shadow of the current app.
     */
    private val device get() = shadowOf(app.getSystemService(LocationManager::class.java))

    @Before
    fun setUp() {
        forgetSingletons()
        GeocoderStandIn.reset()
        app = RuntimeEnvironment.getApplication()
    }

    @After
    fun tearDown() {
        GeocoderStandIn.reset()
        // Turns presence back on, since searchReportsShortQueryAndMissingGeocoder switches it off
        // and the flag is static.
        ShadowGeocoder.setIsPresent(true)
    }

    /**
     * Unlike CalendarTest's open, this calls onForeground and waits only for ready, not for a day
     * load.
     */
    private fun startModel() = SandhyaModel(app).also {
        it.onForeground()
        waitUntil { it.ready }
    }

    private fun locationOn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        device.setLocationEnabled(true)
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /**
     * The fix carries the current time, and the main looper is idled so listeners on the main
     * thread get it before fix returns.
     */
    private fun fix(latitude: Double, longitude: Double, accuracy: Float) {
        device.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            this.accuracy = accuracy
            time = System.currentTimeMillis()
        })
        ShadowLooper.idleMainLooper()
    }

    /**
     * The name goes into both featureName and locality, so a null name gives an address with
     * neither.
     */
    private fun address(name: String?, latitude: Double, longitude: Double) = Address(Locale.US).apply {
        featureName = name
        locality = name
        this.latitude = latitude
        this.longitude = longitude
    }

    /**
     * The candidate's id is read before launching. confirmCandidate suspends, so it runs in
     * viewModelScope while the test waits for its result.
     */
    private fun SandhyaModel.confirm(name: String, zone: String): Boolean {
        var saved: Boolean? = null
        val id = candidate!!.id
        viewModelScope.launch { saved = confirmCandidate(id, name, zone) }
        waitUntil { saved != null }
        return saved!!
    }

    @Test
    fun searchListsValidResultsAndSavesTheChosenOne() {
        // The expected list drops the address at latitude 95 and the nameless one, and it also
        // lacks Sixth, so the listed results stop before it.
        GeocoderStandIn.addresses = listOf(
            address("Mayapur", 23.4236, 88.3883),
            address("Broken", 95.0, 88.0),
            address(null, 23.0, 88.0),
            address("Mayapur Road", 23.41, 88.37),
            address("Mayapur Ghat", 23.42, 88.39),
            address("Sixth", 23.5, 88.5),
        )
        val model = startModel()
        model.searchPlaces("Mayapur")
        waitUntil { !model.searching }
        assertEquals(
            listOf(
                FoundPlace("Mayapur", 23.4236, 88.3883),
                FoundPlace("Mayapur Road", 23.41, 88.37),
                FoundPlace("Mayapur Ghat", 23.42, 88.39),
            ),
            model.searchResults,
        )
        assertNull(model.searchMessage)

        model.selectSearchResult(model.searchResults[1])
        val candidate = model.candidate!!
        assertEquals(PlaceOrigin.SEARCH, candidate.origin)
        assertEquals(FoundPlace("Mayapur Road", 23.41, 88.37), candidate.found)

        // Confirming a search result saves the given name and zone, leaves usesCurrentLocation
        // false and clears the candidate.
        assertTrue(model.confirm("Mayapur Road", "Asia/Kolkata"))
        val expected = CalendarPlace("Mayapur Road", 23.41, 88.37, "Asia/Kolkata")
        assertEquals(expected, model.preferences.place)
        assertFalse(model.preferences.usesCurrentLocation)
        assertNull(model.candidate)
        assertEquals(expected, PreferencesStore(app).load().place)
    }

    @Test
    fun searchReportsShortQueryAndMissingGeocoder() {
        GeocoderStandIn.addresses = listOf(address("Mayapur", 23.4236, 88.3883))
        val model = startModel()
        // The short query is reported at once: searching is already false without any wait.
        model.searchPlaces(" ab ")
        assertEquals("search_query_short", model.searchMessage)
        assertFalse(model.searching)

        ShadowGeocoder.setIsPresent(false)
        model.searchPlaces("Mayapur")
        waitUntil { !model.searching }
        assertEquals("geocoder_missing", model.searchMessage)
        assertTrue(model.searchResults.isEmpty())
    }

    @Test
    fun currentLocationBecomesANamedCandidateAndIsSavedAsTracking() {
        locationOn()
        GeocoderStandIn.addresses = listOf(address("Mayapur", 23.4236, 88.3883))
        val model = startModel()
        model.requestCurrentLocation()
        assertTrue(model.locating)
        assertFalse(model.approximate)

        fix(23.4240, 88.3890, 12.5f)
        waitUntil { model.candidate != null }
        val candidate = model.candidate!!
        assertEquals(PlaceOrigin.GPS, candidate.origin)
        // The candidate takes its name from the geocoder but keeps the fix's own coordinates,
        // 23.4240 and 88.3890, rather than the address's 23.4236 and 88.3883.
        assertEquals(FoundPlace("Mayapur", 23.4240, 88.3890), candidate.found)
        assertEquals(12.5, candidate.accuracy, 0.0)
        assertFalse(model.locating)
        assertNull(model.locationMessage)

        assertTrue(model.confirm("Mayapur", "Asia/Kolkata"))
        val expected = CalendarPlace("Mayapur", 23.4240, 88.3890, "Asia/Kolkata")
        val saved = PreferencesStore(app).load()
        assertEquals(expected, saved.place)
        // A place confirmed from a GPS candidate is saved as tracking, along with the fix's
        // accuracy.
        assertTrue(saved.usesCurrentLocation)
        assertEquals(12.5, saved.locationAccuracy, 0.0)
        assertEquals(saved, model.preferences)
    }

    @Test
    fun currentLocationReportsDeniedDisabledTimeoutAndInaccurate() {
        val model = startModel()
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        model.requestCurrentLocation()
        assertEquals("location_denied", model.locationMessage)

        locationOn()
        // location_disabled comes both when location is off and, below, when it is on but neither
        // the GPS nor the network provider is enabled.
        device.setLocationEnabled(false)
        model.requestCurrentLocation()
        assertEquals("location_disabled", model.locationMessage)
        // Location on, but no provider that AndroidLocationSource listens to.
        device.setLocationEnabled(true)
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        model.requestCurrentLocation()
        assertEquals("location_disabled", model.locationMessage)
        assertFalse(model.locating)

        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        model.requestCurrentLocation()
        assertTrue(model.locating)
        // Twenty-six seconds of main-looper time pass with no fix, so the request ends with
        // location_timeout and stops locating.
        ShadowLooper.idleMainLooper(26, TimeUnit.SECONDS)
        assertEquals("location_timeout", model.locationMessage)
        assertFalse(model.locating)

        // A fix with 25,001 m or NaN accuracy is refused as location_inaccurate and yields no
        // candidate. Each new request first clears the previous message.
        for (accuracy in listOf(25_001f, Float.NaN)) {
            model.requestCurrentLocation()
            assertNull(model.locationMessage)
            fix(23.4236, 88.3883, accuracy)
            assertEquals("location_inaccurate", model.locationMessage)
            assertNull(model.candidate)
        }
    }

    @Test
    fun dailyCheckKeepsANearbyPlaceAndOffersAFarOne() {
        val place = CalendarPlace("Mayapur", 23.4236, 88.3883, "Asia/Kolkata")
        val before = System.currentTimeMillis()
        // The last check is two days old, so starting the model begins a location check on its
        // own.
        val old = before - 2 * 86_400_000L
        PreferencesStore(app).save(AppPreferences("en", place, true, old, 100.0))
        locationOn()
        val model = startModel()
        waitUntil { model.locating }

        // The fix is about 1 km from the saved place, well within the 100 m and 30 m accuracies
        // plus the margin. The place stays, and only the check time is updated and saved.
        fix(23.4300, 88.3950, 30f)
        waitUntil { model.preferences.lastLocationCheckMillis != old }
        assertEquals(place, model.preferences.place)
        assertTrue(model.preferences.lastLocationCheckMillis!! >= before)
        assertEquals(model.preferences, PreferencesStore(app).load())
        assertNull(model.candidate)

        // One degree north, about 111 km, is far enough to offer a candidate. With no geocoder
        // addresses set, it is named My location, and the saved place stays until it is confirmed.
        fix(24.4236, 88.3883, 30f)
        waitUntil { model.candidate != null }
        assertEquals(PlaceOrigin.GPS, model.candidate!!.origin)
        assertEquals(FoundPlace("My location", 24.4236, 88.3883), model.candidate!!.found)
        assertEquals(place, model.preferences.place)
    }

    @Test
    fun staleNamingPublishesNoCandidate() {
        locationOn()
        GeocoderStandIn.addresses = listOf(address("Mayapur", 23.4236, 88.3883))
        // Answers are held so the candidate can be cancelled while naming is still pending.
        GeocoderStandIn.hold = true
        val model = startModel()
        model.requestCurrentLocation()
        fix(23.4236, 88.3883, 10f)
        waitUntil { GeocoderStandIn.waiting == 1 }
        model.cancelCandidate()
        GeocoderStandIn.release()
        // The released answer gets repeated chances to arrive on the main looper, and as a stale
        // answer it must publish nothing.
        repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        assertNull(model.candidate)
        assertFalse(model.locating)
    }

    @Test
    fun movedEnoughNeedsBothAccuraciesPlusMargin() {
        val place = CalendarPlace("Mayapur", 23.4, 88.4, "Asia/Kolkata")
        // 0.054 degrees of latitude is about 6005 m.
        val sixKm = GeoFix(23.454, 88.4, 0.0)
        // Zero distance is never enough. About 6 km is enough with exact fixes, but not once
        // accuracies of 500 m and 600 m are added. Together with the northern cases, these results
        // put the margin roughly between 4.9 km and 5.3 km.
        assertFalse(LocationRules.movedEnough(place, 0.0, GeoFix(23.4, 88.4, 0.0)))
        assertTrue(LocationRules.movedEnough(place, 0.0, sixKm))
        assertFalse(LocationRules.movedEnough(place, 500.0, sixKm.copy(accuracy = 600.0)))
        // One degree of latitude, about 111 km, exceeds two 25,000 m accuracies plus the margin.
        assertTrue(LocationRules.movedEnough(place, 25_000.0, GeoFix(24.4, 88.4, 25_000.0)))
        // At 60 degrees north 0.15 degrees of longitude is about 8340 m, not 16680 m.
        val north = CalendarPlace("North", 60.0, 10.0, "Europe/Oslo")
        // 8340 m does not exceed 1,000 + 2,500 m plus the margin but does exceed 1,000 + 2,000 m
        // plus the margin, so the longitude gap must be scaled by the cosine of the latitude.
        assertFalse(LocationRules.movedEnough(north, 1_000.0, GeoFix(60.0, 10.15, 2_500.0)))
        assertTrue(LocationRules.movedEnough(north, 1_000.0, GeoFix(60.0, 10.15, 2_000.0)))
    }
}
