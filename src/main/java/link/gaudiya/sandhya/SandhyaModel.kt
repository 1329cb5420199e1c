/*
 * Backs a calendar screen. It loads saved preferences and places, computes the day for a selected
 * date and place, and keeps that day current. It also finds the user's place from location fixes
 * or a text search and keeps reminder status in step with the preferences. Startup must finish and
 * set ready before place changes, date selection or location work take effect. onForeground and
 * onBackground switch location watching on and off. Each async path (calculation, location,
 * search, reminders) captures a counter when it starts and drops its result if a newer request has
 * changed that counter.
 */
package link.gaudiya.sandhya

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import link.gaudiya.sandhya.core.CalendarDay
import link.gaudiya.sandhya.core.CalendarPlace
import link.gaudiya.sandhya.location.AndroidLocationSource
import link.gaudiya.sandhya.location.AndroidPlaceLookup
import link.gaudiya.sandhya.location.FoundPlace
import link.gaudiya.sandhya.location.GeoFix
import link.gaudiya.sandhya.location.LocationRules
import link.gaudiya.sandhya.location.LocationSource
import link.gaudiya.sandhya.location.PlaceCandidate
import link.gaudiya.sandhya.location.PlaceLookup
import link.gaudiya.sandhya.location.PlaceOrigin
import link.gaudiya.sandhya.reminders.ReminderStatus

class SandhyaModel(
    application: Application,
    private val lookup: PlaceLookup,
    private val locationSource: LocationSource,
) : AndroidViewModel(application) {
    /**
     * Wires in the Android-backed lookup and location source; the primary constructor accepts any
     * PlaceLookup and LocationSource.
     */
    constructor(application: Application) : this(
        application,
        AndroidPlaceLookup(application),
        AndroidLocationSource(application),
    )

    internal val store = PreferencesStore(application)
    /**
     * Incremented by each calculate and passed to computeDay as its token, so a day computed for
     * an older request can be told apart.
     */
    internal var generation = 0
    /**
     * Each new candidate gets a fresh id, so confirmCandidate rejects a confirmation meant for a
     * candidate that has since been replaced.
     */
    private var candidateID = 0
    /**
     * Bumped by cancelSearch; a search coroutine writes results only while its captured value
     * still matches.
     */
    private var searchEpoch = 0
    /**
     * Set when location is requested in the background; onForeground consumes it and starts an
     * explicit request.
     */
    private var pendingLocationRequest = false
    /**
     * A notification date that arrives before startup finishes; initialize applies it once
     * preferences are loaded.
     */
    private var pendingNotificationDate: LocalDate? = null
    /**
     * Explicit requests skip the moved-enough check in receiveFix and always produce a candidate.
     */
    private var explicitLocation = false
    /**
     * Set after a candidate is cancelled or a search starts, so refreshToday does not restart
     * automatic location until the next foreground or start.
     */
    private var trackingPaused = false
    private var foreground = false
    /**
     * Bumped by stopLocation; watch callbacks and the naming coroutine ignore work whose captured
     * epoch is stale.
     */
    internal var locationEpoch = 0
    internal var reminderGeneration = 0
    /**
     * Non-null only while a watch is active, which onForeground checks before starting automatic
     * tracking.
     */
    private var stopWatching: (() -> Unit)? = null
    private var locationTimeout: Job? = null
    // Starts far enough in the past that the first automatic check is not throttled.
    private var lastLocationAttempt = -300_000L
    /**
     * When non-null, replaces the system clock in now and therefore in today.
     */
    internal var referenceInstant: Instant? = null
    private var searchJob: Job? = null
    internal var resolving: Job? = null
    private var calculation: Job? = null
    private var reminderRefresh: Job? = null

    /**
     * The initial language is "ru" for a Russian first locale and "en" otherwise, matching the two
     * values chooseLanguage accepts.
     */
    var preferences by mutableStateOf(
        AppPreferences(
            if (application.resources.configuration.locales[0].language == "ru") "ru" else "en",
        ),
    )
        internal set
    var places by mutableStateOf(emptyList<CalendarPlace>())
        private set
    var ready by mutableStateOf(false)
        private set
    var loading by mutableStateOf(true)
        internal set
    var saving by mutableStateOf(false)
        internal set
    var error by mutableStateOf<String?>(null)
        internal set
    var saveError by mutableStateOf<String?>(null)
        internal set
    var day by mutableStateOf<CalendarDay?>(null)
        internal set
    var selectedDate by mutableStateOf(LocalDate.now())
        private set
    /**
     * True while the selection is today; only then does refreshToday roll the date forward after
     * midnight.
     */
    private var followsToday = true
    var candidate by mutableStateOf<PlaceCandidate?>(null)
        private set
    var searchResults by mutableStateOf(emptyList<FoundPlace>())
        private set
    var searching by mutableStateOf(false)
        private set
    var locating by mutableStateOf(false)
        internal set
    var locationMessage by mutableStateOf<String?>(null)
        internal set
    var searchMessage by mutableStateOf<String?>(null)
        private set
    var approximate by mutableStateOf(false)
        private set
    var reminderStatus by mutableStateOf(ReminderStatus())
        internal set
    var refreshingReminders by mutableStateOf(false)
        internal set
    var notificationPermissionDenied by mutableStateOf(false)
        private set
    var testNotificationResult by mutableStateOf<Boolean?>(null)
        private set
    /**
     * Incremented on every accepted notification open, so observers see a change even when the
     * same date is opened twice.
     */
    var notificationOpenCount by mutableIntStateOf(0)
        private set

    init {
        initialize()
    }

    internal val now: Instant get() = referenceInstant ?: Instant.now()

    /**
     * Uses the saved place's zone, or the system zone when there is no place. For example, 23:30
     * UTC in a +05:30 zone is already 05:00 on the next day.
     */
    val today: LocalDate
        get() = now.atZone(preferences.place?.zone ?: ZoneId.systemDefault()).toLocalDate()

    /**
     * Loads startup state on the IO dispatcher; the pair holds the preferences first and the
     * places second. A pending notification date overrides today. Without a place there is nothing
     * to compute, so loading ends at once. Cancellation is rethrown so that clearing the scope is
     * not reported as initialize_failed.
     */
    private fun initialize() = viewModelScope.launch {
        loading = true
        error = null
        try {
            val state = withContext(Dispatchers.IO) { loadStartup() }
            preferences = state.first
            places = state.second
            ready = true
            selectedDate = today
            pendingNotificationDate?.let {
                selectedDate = it
                followsToday = it == today
                pendingNotificationDate = null
            }
            if (preferences.place != null) calculate() else loading = false
            refreshReminders()
            if (foreground && preferences.usesCurrentLocation) startLocation(false)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            error = "initialize_failed"
            loading = false
        }
    }

    /**
     * Before a successful startup this reruns initialize; afterwards it only recomputes the day.
     */
    fun retry() {
        if (ready) calculate() else initialize()
    }

    fun selectDate(date: LocalDate) {
        // Dates outside 1800..2199 are ignored without any message.
        if (date.year !in 1800..2199) return
        selectedDate = date
        followsToday = date == today
        calculate()
    }

    /**
     * For example, -1 selects the previous day; results outside the year range are dropped by
     * selectDate.
     */
    fun shiftDate(days: Long) = selectDate(selectedDate.plusDays(days))

    fun returnToToday() = selectDate(today)

    /**
     * First moves a stale selection to today when following today. Then it starts an automatic
     * location check at most once per calendar day, in the place's zone, and no sooner than 300000
     * ms of elapsed realtime after the previous attempt. The check date is null when there is no
     * place or no earlier check, so it never equals today and never blocks the check.
     */
    fun refreshToday() {
        if (ready && followsToday && selectedDate != today) selectDate(today)
        val place = preferences.place
        val lastCheckDate = preferences.lastLocationCheckMillis
            ?.let { instant ->
                place?.let { Instant.ofEpochMilli(instant).atZone(it.zone).toLocalDate() }
            }
        if (
            foreground && ready && preferences.usesCurrentLocation && !trackingPaused &&
            candidate == null && !locating && lastCheckDate != today &&
            SystemClock.elapsedRealtime() - lastLocationAttempt >= 300_000L
        ) {
            startLocation(false)
        }
    }

    /**
     * The previous calculation is cancelled even when there is no place to compute for. The day is
     * cleared and loading is set before launching, and reminders refresh only when computeDay
     * returns true.
     */
    private fun calculate() {
        calculation?.cancel()
        val place = preferences.place ?: return
        val expectedDate = selectedDate
        val token = ++generation
        day = null
        error = null
        loading = true
        calculation = viewModelScope.launch {
            if (computeDay(token, expectedDate, place)) refreshReminders()
        }
    }

    /**
     * Runs as NonCancellable so the save and the state updates finish even if the caller's scope
     * is cancelled. It returns false when not ready or when another save is running. A failing
     * require lands in the Exception branch as place_save_failed. Preferences change only after
     * savePlace succeeds. A manual place stores a null check time and 0.0 accuracy. Any watch is
     * stopped and, for current-location places in the foreground, restarted to follow later moves.
     */
    suspend fun choosePlace(place: CalendarPlace, usesCurrentLocation: Boolean = false, accuracy: Double = 0.0) = withContext(NonCancellable) {
        if (!ready || saving) return@withContext false
        saving = true
        saveError = null
        try {
            require(place.isValid)
            val updated = preferences.copy(
                place = place,
                usesCurrentLocation = usesCurrentLocation,
                lastLocationCheckMillis = if (usesCurrentLocation) now.toEpochMilli() else null,
                locationAccuracy = if (usesCurrentLocation) accuracy else 0.0,
            )
            withContext(Dispatchers.IO) { savePlace(place, updated) }
            preferences = updated
            followsToday = true
            selectedDate = today
            calculate()
            refreshReminders()
            candidate = null
            locationMessage = null
            cancelSearch()
            stopLocation()
            if (usesCurrentLocation && foreground) startLocation(false)
            true
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            saveError = "place_save_failed"
            false
        } finally {
            saving = false
        }
    }

    /**
     * Only "ru" and "en" are accepted; unlike choosePlace this does not wait for ready.
     */
    suspend fun chooseLanguage(language: String) = withContext(NonCancellable) {
        if (saving || language !in listOf("ru", "en")) return@withContext
        saving = true
        saveError = null
        try {
            val updated = preferences.copy(language = language)
            withContext(Dispatchers.IO) { saveLanguage(updated) }
            preferences = updated
            refreshReminders()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            saveError = "preferences_write_failed"
        } finally {
            saving = false
        }
    }

    fun clearSaveError() {
        saveError = null
    }

    /**
     * A deferred explicit request runs first, then the daily check. Automatic tracking starts
     * after that only if neither of them left a watch active.
     */
    fun onForeground() {
        foreground = true
        trackingPaused = false
        if (pendingLocationRequest) {
            pendingLocationRequest = false
            startLocation(true)
        }
        refreshToday()
        if (ready && preferences.usesCurrentLocation && candidate == null && stopWatching == null) {
            startLocation(false)
        }
        if (ready) refreshReminders()
    }

    /**
     * A pending location request survives backgrounding and runs on the next onForeground.
     */
    fun onBackground() {
        foreground = false
        stopLocation()
        cancelSearch()
    }

    fun locationPermissionDenied() {
        locationMessage = "location_denied"
        stopLocation()
    }

    /**
     * The current candidate and search are cleared even when the request is deferred.
     */
    fun requestCurrentLocation() {
        candidate = null
        cancelSearch()
        if (!foreground) {
            pendingLocationRequest = true
            return
        }
        startLocation(true)
    }

    /**
     * stopLocation bumps the epoch, so callbacks from any earlier watch are ignored. The attempt
     * time is recorded before the early returns, so failed attempts also count toward the 300000
     * ms throttle. If the error callback fired during watch and changed the epoch, the returned
     * stop is invoked at once instead of being kept.
     */
    private fun startLocation(explicit: Boolean) {
        stopLocation()
        explicitLocation = explicit
        trackingPaused = false
        lastLocationAttempt = SystemClock.elapsedRealtime()
        if (!ready || !foreground) return
        if (!locationSource.permitted()) {
            locationMessage = "location_denied"
            return
        }
        if (!locationSource.enabled()) {
            locationMessage = "location_disabled"
            return
        }
        approximate = !locationSource.precise()
        locationMessage = null
        locating = true
        val epoch = locationEpoch
        val stop = locationSource.watch(
            {
                if (epoch == locationEpoch) receiveFix(it)
            },
            {
                if (epoch == locationEpoch) {
                    locationMessage = it
                    stopLocation()
                }
            },
        )
        if (epoch != locationEpoch) {
            stop()
            return
        }
        stopWatching = stop
        locationTimeout = viewModelScope.launch { startLocationTimeout(epoch) }
    }

    /**
     * The epoch is incremented before anything is torn down, so any callback or naming result
     * already in flight is discarded.
     */
    internal fun stopLocation() {
        locationEpoch++
        stopWatching?.invoke()
        stopWatching = null
        locationTimeout?.cancel()
        locationTimeout = null
        resolving?.cancel()
        resolving = null
        locating = false
    }

    /**
     * An invalid fix only sets a message and leaves the watch running. Fixes are ignored while
     * saving, while naming is in progress or while a candidate is shown.
     */
    private fun receiveFix(foundFix: GeoFix) {
        if (!foundFix.valid) {
            locationMessage = "location_inaccurate"
            return
        }
        if (saving || resolving?.isActive == true) return
        if (candidate != null) return
        locationTimeout?.cancel()
        locationTimeout = null
        val currentPlace = preferences.place
        // An automatic fix that has not moved enough from the saved place ends the locating state
        // but keeps watching. It refreshes today's place at most once per day, in the place's
        // zone.
        if (
            !explicitLocation &&
            currentPlace != null &&
            !LocationRules.movedEnough(currentPlace, preferences.locationAccuracy, foundFix)
        ) {
            locating = false
            locationMessage = null
            val lastCheckDate = preferences.lastLocationCheckMillis
                ?.let { instant ->
                    Instant.ofEpochMilli(instant).atZone(currentPlace.zone).toLocalDate()
                }
            if (lastCheckDate != today) viewModelScope.launch {
                withContext(NonCancellable) { updateTodayPlace() }
            }
            return
        }
        locating = true
        val epoch = locationEpoch
        resolving = viewModelScope.launch {
            // The message stays reverse_unavailable unless lookup.name returns without throwing; a
            // null or blank name keeps the default name with no message.
            var message: String? = "reverse_unavailable"
            val language = preferences.language
            var name = if (language == "ru") "Моё местоположение" else "My location"
            try {
                lookup.name(foundFix, language)?.let {
                    if (it.isNotBlank()) name = it
                }
                message = null
            } catch (_: TimeoutCancellationException) {
                // Fall back to the default name and report reverse_unavailable.
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                // Fall back to the default name and report reverse_unavailable.
            }
            // Drops the result if location was stopped or restarted while the name was being
            // looked up.
            if (epoch != locationEpoch) return@launch
            candidateID += 1
            candidate = PlaceCandidate(
                candidateID,
                FoundPlace(name, foundFix.latitude, foundFix.longitude),
                PlaceOrigin.GPS,
                foundFix.accuracy,
            )
            locationMessage = message
            locating = false
            explicitLocation = false
            resolving = null
            // resolving is cleared first, so stopLocation does not cancel this coroutine while it
            // finishes.
            stopLocation()
        }
    }

    /**
     * Invalid results are ignored; a valid one stops location so that no fix replaces the chosen
     * candidate.
     */
    fun selectSearchResult(found: FoundPlace) {
        if (!found.valid) return
        stopLocation()
        candidate = PlaceCandidate(++candidateID, found, PlaceOrigin.SEARCH)
        locationMessage = null
    }

    /**
     * Pausing tracking keeps refreshToday from reopening a candidate the user just dismissed.
     */
    fun cancelCandidate() {
        candidate = null
        explicitLocation = false
        trackingPaused = true
        stopLocation()
    }

    /**
     * The id must match the current candidate, and the name and zone are trimmed before
     * validation. Only GPS candidates keep current-location tracking and their accuracy.
     */
    suspend fun confirmCandidate(id: Int, name: String, zone: String): Boolean {
        val pending = candidate ?: return false
        if (pending.id != id) return false
        val place = CalendarPlace(name.trim(), pending.found.latitude, pending.found.longitude, zone.trim())
        if (!place.isValid) {
            saveError = "place_save_failed"
            return false
        }
        return choosePlace(place, pending.origin == PlaceOrigin.GPS, pending.accuracy)
    }

    fun cancelSearch() {
        searchEpoch++
        searchJob?.cancel()
        searchJob = null
        searchResults = emptyList()
        searching = false
        searchMessage = null
    }

    /**
     * The trimmed query must have 3..160 characters; "  ab " trims to 2 and yields
     * search_query_short. Only the first five valid results are kept. An exception whose message
     * is "geocoder_missing" passes that key on, and any other failure becomes search_failed.
     */
    fun searchPlaces(query: String) {
        val clean = query.trim()
        cancelSearch()
        if (clean.length !in 3..160) {
            searchMessage = "search_query_short"
            return
        }
        stopLocation()
        trackingPaused = true
        val epoch = searchEpoch
        searching = true
        searchJob = viewModelScope.launch {
            try {
                val places = lookup.search(clean, preferences.language).filter { it.valid }.take(5)
                if (epoch == searchEpoch) {
                    searchResults = places
                    searchMessage = if (places.isEmpty()) "search_empty" else null
                }
            } catch (_: TimeoutCancellationException) {
                if (epoch == searchEpoch) searchMessage = "search_failed"
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                if (epoch == searchEpoch) {
                    searchMessage = if (error.message == "geocoder_missing") "geocoder_missing"
                        else "search_failed"
                }
            } finally {
                // Only the current search clears the flag, because cancelSearch has already reset
                // it for any older one.
                if (epoch == searchEpoch) searching = false
            }
        }
    }

    /**
     * Takes an ISO yyyy-MM-dd string; null or unparseable values are ignored before the count
     * changes.
     */
    fun openNotificationDate(value: String?) {
        val date = value?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return
        if (date.year !in 1800..2199) return
        notificationOpenCount += 1
        if (ready) selectDate(date) else pendingNotificationDate = date
    }

    /**
     * Cancels any earlier refresh and passes a new token, so only the latest refresh counts as
     * current.
     */
    fun refreshReminders() {
        reminderRefresh?.cancel()
        val token = ++reminderGeneration
        refreshingReminders = true
        reminderRefresh = viewModelScope.launch { refreshRemindersCoroutine(token) }
    }

    /**
     * Turning reminders on requires a saved place. A successful save clears the permission-denied
     * flag and the last test result.
     */
    suspend fun chooseReminderPreferences(value: ReminderPreferences) = withContext(NonCancellable) {
        if (!ready || saving || value.enabled && preferences.place == null) return@withContext
        saving = true
        saveError = null
        try {
            val next = preferences.copy(reminders = value)
            withContext(Dispatchers.IO) { saveReminderPreferences(next) }
            preferences = next
            notificationPermissionDenied = false
            testNotificationResult = null
            refreshReminders()
        } catch (_: Exception) {
            saveError = "preferences_write_failed"
        } finally {
            saving = false
        }
    }

    /**
     * A grant saves the current reminder preferences with enabled set to true.
     */
    fun notificationPermissionResult(granted: Boolean) {
        notificationPermissionDenied = !granted
        if (granted) viewModelScope.launch {
            chooseReminderPreferences(preferences.reminders.copy(enabled = true))
        }
    }

    fun testNotification() = viewModelScope.launch {
        testNotificationResult = withContext(Dispatchers.IO) {
            postTestNotification()
        }
    }

    /**
     * Stops the watch so location callbacks do not outlive the model.
     */
    override fun onCleared() {
        stopLocation()
        super.onCleared()
    }

    @Suppress("UNUSED_PARAMETER")
    fun setDebugReference(value: String?) {}
}
