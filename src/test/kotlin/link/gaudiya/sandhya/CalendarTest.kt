/*
 * Exercises SandhyaModel's day calculation and place choice under Robolectric, along with
 * PreferencesStore, CalendarDay.parse and CalendarPlace validation. Most tests build a model with
 * open(), pick a named place with choose() and then select dates with show(), waiting after each
 * step until loading ends before reading day or error. Tests share the application's preferences
 * storage, so a place saved by one model is read back by the next model built from the same app. A
 * test that changes the JVM default time zone puts it back afterwards.
 */
package link.gaudiya.sandhya

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.time.LocalDate
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import link.gaudiya.sandhya.core.CalendarDay
import link.gaudiya.sandhya.core.CalendarPlace
import link.gaudiya.sandhya.core.NativeEngine
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    /**
     * A getter, so each use fetches the application Robolectric made for the running test rather
     * than holding one across tests.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() = forgetSingletons()

    /** The model as MainActivity creates it, once its startup load has finished. */
    private fun open() = SandhyaModel(app).also { model -> waitUntil { model.ready && !model.loading } }

    /**
     * Looks the place up by exact name among the model's places and throws if none matches. It
     * then asserts that the save succeeded and waits for the day the choice loads, so callers can
     * read day straight away.
     */
    private fun SandhyaModel.choose(name: String): CalendarPlace {
        val place = places.first { it.name == name }
        assertTrue(runBlocking { choosePlace(place) })
        waitUntil { !loading }
        return place
    }

    /**
     * Fails the test if the load ended with an error, so a returned day is always one that loaded
     * for the date.
     */
    private fun SandhyaModel.show(date: LocalDate): CalendarDay {
        selectDate(date)
        waitUntil { !loading }
        assertNull(error)
        return day!!
    }

    @Test
    fun offlineCityIsSavedAndGivesItsDayInItsOwnZone() {
        val deviceZone = TimeZone.getDefault()
        // The default zone is changed for the whole JVM, so the finally block restores the device
        // zone even when an assertion fails.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            val model = open()
            assertNull(model.preferences.place)
            // 16:00 on 10 March in New York is already 11 March in Mayapur.
            model.referenceInstant = Instant.parse("2026-03-10T20:00:00Z")
            // 20:00Z is 16:00 in New York under daylight time (UTC-4) and 01:30 on 11 March at
            // UTC+5:30, so the shown date follows the place's zone, not the device's.
            val mayapur = model.choose("Mayapur")
            assertEquals(mayapur, model.preferences.place)
            val day = model.day!!
            assertEquals(LocalDate.of(2026, 3, 11), day.date)
            // Practice kinds come in the order 0, 1, 2, and the Brahma window must close no later
            // than the first practice's time.
            assertEquals(listOf(0, 1, 2), day.practices.map { it.kind })
            val brahma = day.brahma!!
            assertTrue(brahma.start < brahma.end!! && brahma.end!! <= day.practices[0].time)

            // A second model built from the same application reads the saved place back and shows
            // its day without a new choice.
            val reopened = open()
            assertEquals(mayapur, reopened.preferences.place)
            assertEquals(mayapur, reopened.day!!.place)
        } finally {
            TimeZone.setDefault(deviceZone)
        }
    }

    @Test
    fun dayNavigationDateRangeAndPolarNight() {
        val model = open()
        model.choose("Murmansk")
        val first = model.show(LocalDate.of(2026, 3, 10))
        // Moving one day forward and back must give back an equal day, and neighbouring days must
        // differ in practice times.
        model.shiftDate(1)
        waitUntil { !model.loading }
        val next = model.day!!
        assertEquals(first.date.plusDays(1), next.date)
        assertNotEquals(first.practices.map { it.time }, next.practices.map { it.time })
        model.shiftDate(-1)
        waitUntil { !model.loading }
        assertEquals(first, model.day)

        // Years outside 1800..2199 leave the selection and the shown day as they were.
        model.selectDate(LocalDate.of(1799, 12, 31))
        model.selectDate(LocalDate.of(2200, 1, 1))
        assertEquals(first.date, model.selectedDate)
        assertEquals(first, model.day)
        // Loading stays false, so refused dates are turned away at once, without starting a load.
        assertFalse(model.loading)
        // 31 December 2199 is accepted, so the upper bound is inclusive.
        assertEquals(LocalDate.of(2199, 12, 31), model.show(LocalDate.of(2199, 12, 31)).date)
        // returnToToday shows model.today whatever date was selected before.
        model.returnToToday()
        waitUntil { !model.loading }
        assertEquals(model.today, model.day!!.date)

        // Polar night at 68.97N: a day without sunrise, not an error.
        val polar = model.show(LocalDate.of(2026, 12, 20))
        // Murmansk on 20 December has no sunrise, so the day is marked unavailable, while 10 March
        // at the same place is available.
        assertFalse(polar.available)
        assertTrue(first.available)
    }

    @Test
    fun eventsCarryTheirTextsAndTheFastEndsWithParana() {
        val model = open()
        model.choose("Mayapur")
        val start = LocalDate.of(2026, 3, 1)
        // The days run from 1 March to 4 April 2026, 35 in all. The fast must fall on one of the
        // first 34 so that days[fast + 1] exists for the parana check.
        val days = (0L..34L).map { model.show(start.plusDays(it)) }
        fun eventOf(day: CalendarDay, id: String) = day.events.firstOrNull { it.definitionIdentifier == id }
        val fast = days.indexOfFirst { eventOf(it, "ekadashi") != null }
        assertTrue(fast in 0..33)

        val ekadashi = eventOf(days[fast], "ekadashi")!!
        // Names, descriptions and per-language detail lines come with the event in both English
        // and Russian.
        assertEquals("Ekadashi", ekadashi.names.text("en"))
        assertEquals("Экадаши", ekadashi.names.text("ru"))
        assertTrue(ekadashi.descriptions!!.en.startsWith("The eleventh lunar day"))
        assertTrue(ekadashi.detailsEn[0].startsWith("Lunar day "))
        assertTrue(ekadashi.detailsRu[0].startsWith("Лунный день "))
        assertEquals("Hari-bhakti-vilasa 12-13", ekadashi.sourceReference)
        assertEquals("ekadashi", ekadashi.fastingType)
        // A definition without descriptions (Amavasya) reads as none.
        val amavasya = days.firstNotNullOf { eventOf(it, "amavasya") }
        assertNull(amavasya.descriptions)

        // Parana falls on the day after the fast, not on the fast day itself, and here it has a
        // closing time.
        val parana = days[fast + 1].parana!!
        assertTrue(parana.start < parana.end!!)
        assertNull(days[fast].parana)
    }

    @Test
    fun computeDay_passesInvalidDateThroughAndDropsStaleRuns() {
        val model = open()
        val place = model.choose("Vrindavan")
        val shown = model.day!!

        // An older token: neither its day nor its failure reaches the model, nor does it end loading.
        model.loading = true
        // One below the current generation marks the run as stale, so a valid date and a refused
        // one both return false and change nothing.
        assertFalse(runBlocking { model.computeDay(model.generation - 1, shown.date.plusDays(3), place) })
        assertFalse(runBlocking { model.computeDay(model.generation - 1, LocalDate.of(2200, 1, 1), place) })
        assertEquals(shown, model.day)
        assertNull(model.error)
        // loading was set by hand above, and a stale run must not clear it.
        assertTrue(model.loading)

        // The current token with a date the engine refuses.
        assertFalse(runBlocking { model.computeDay(model.generation, LocalDate.of(2200, 1, 1), place) })
        assertEquals("invalid_date", model.error)
        assertFalse(model.loading)
        // Any other engine failure is calculation_failed.
        val nowhere = place.copy(timeZoneID = "Mars/Olympus")
        assertFalse(runBlocking { model.computeDay(model.generation, shown.date, nowhere) })
        assertEquals("calculation_failed", model.error)
    }

    @Test
    fun preferencesStore_rejectsEveryBadRecordWhole() {
        // Save then load must give back every field, reminders included.
        val store = PreferencesStore(app)
        val saved = AppPreferences(
            "ru",
            CalendarPlace("Home", 55.0, 37.0, "Europe/Moscow"),
            usesCurrentLocation = true,
            lastLocationCheckMillis = 1_000L,
            locationAccuracy = 12.5,
            reminders = ReminderPreferences(enabled = true, brahma = false),
        )
        store.save(saved)
        assertEquals(saved, store.load())
        // Reaches past the store into its SharedPreferences file to plant broken records under the
        // key the store reads.
        val storage = app.getSharedPreferences("sandhya.preferences", Context.MODE_PRIVATE)
        val good = storage.getString("preferences", null)!!
        val defaults = AppPreferences("en")

        // Each variant copies the good record and changes one thing, so a failure points at the
        // one field the store failed to check.
        fun variant(change: JSONObject.() -> Unit) = JSONObject(good).apply(change).toString()
        // Broken JSON, a top-level array, schema versions 4 and 0, language de, latitude 91, an
        // unknown zone, a blank name, an explicit null place, a negative check time, an accuracy
        // just above 25,000 m and missing reminder data must each load as the defaults, never as a
        // partly kept record.
        val bad = listOf(
            "{",
            "[]",
            variant { put("schemaVersion", 4) },
            variant { put("schemaVersion", 0) },
            variant { put("language", "de") },
            variant { getJSONObject("place").put("latitude", 91.0) },
            variant { getJSONObject("place").put("timeZoneID", "Mars/Olympus") },
            variant { getJSONObject("place").put("name", " ") },
            variant { put("place", JSONObject.NULL) },
            variant { put("lastLocationCheckMillis", -1) },
            variant { put("locationAccuracy", 25_001.0) },
            variant { remove("reminders") },
            variant { getJSONObject("reminders").remove("brahma") },
        )
        bad.forEach { record ->
            assertTrue(storage.edit().putString("preferences", record).commit())
            assertEquals(record, defaults, store.load())
        }
    }

    @Test
    fun calendarDayParse_readsParanaWhenPresentAndOptionalPartsWhenAbsent() {
        // initialize runs before the first calculate call.
        NativeEngine.initialize(app)
        val place = CalendarPlace("Vrindavan", 27.565, 77.6593, "Asia/Kolkata")
        // Calls the engine directly for up to 35 days from 1 March 2026 and keeps the first raw
        // result that has a parana object.
        val json = (0L..34L).map { NativeEngine.calculate(LocalDate.of(2026, 3, 1).plusDays(it).toString(), place.toJson()) }
            .first { it.has("parana") }
        val day = CalendarDay.parse(json)
        val window = json.getJSONObject("parana")
        // Epoch seconds as doubles: exact to well under a microsecond.
        fun near(seconds: Double, instant: Instant?) =
            assertEquals(seconds, instant!!.epochSecond + instant.nano / 1e9, 1e-6)
        near(window.getDouble("start"), day.parana!!.start)
        near(window.getDouble("end"), day.parana!!.end)
        assertEquals(place, day.place)

        // A null end must parse as an open window that keeps its start.
        window.put("end", JSONObject.NULL)
        // -1.5 seconds must become second -2 plus 500,000,000 ns, which checks that a negative
        // fraction splits into the whole second below and a positive nanosecond part.
        json.getJSONArray("practices").getJSONObject(0).put("time", -1.5)
        val open = CalendarDay.parse(json)
        assertEquals(day.parana!!.start, open.parana!!.start)
        assertNull(open.parana!!.end)
        assertEquals(Instant.ofEpochSecond(-2, 500_000_000), open.practices[0].time)

        // With parana and brahmaMuhurta removed, both parse as null and the events stay the same.
        json.remove("parana")
        json.remove("brahmaMuhurta")
        val plain = CalendarDay.parse(json)
        assertNull(plain.parana)
        assertNull(plain.brahma)
        assertEquals(day.events, plain.events)
    }

    @Test
    fun placeValidity_guardsSaving() {
        // Both coordinate limits and a 256-character name are accepted, so the bounds are
        // inclusive. Each bad copy changes one field to just past a bound, a non-finite value, a
        // blank name or an unknown zone.
        val good = CalendarPlace("x".repeat(256), -90.0, 180.0, "UTC")
        assertTrue(good.isValid)
        val bad = listOf(
            good.copy(latitude = Double.NaN),
            good.copy(latitude = 90.5),
            good.copy(longitude = -180.5),
            good.copy(longitude = Double.POSITIVE_INFINITY),
            good.copy(name = " "),
            good.copy(name = "x".repeat(257)),
            good.copy(timeZoneID = "Mars/Olympus"),
        )
        bad.forEach { assertFalse(it.toString(), it.isValid) }

        val model = open()
        // bad[1] has latitude 90.5, so the model refuses to save it, reports place_save_failed,
        // and leaves preferences, storage and day untouched.
        assertFalse(runBlocking { model.choosePlace(bad[1]) })
        assertEquals("place_save_failed", model.saveError)
        assertNull(model.preferences.place)
        assertNull(PreferencesStore(app).load().place)
        assertNull(model.day)
    }
}
