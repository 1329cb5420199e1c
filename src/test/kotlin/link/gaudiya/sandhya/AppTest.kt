/*
 * Runs the app under Robolectric and drives MainActivity through the compose rule as a user would,
 * finding nodes by test tag or text. It then checks the screen, the activity's SandhyaModel and
 * what a fresh PreferencesStore loads. Each action that changes the day or the preferences is
 * followed by settle, so assertions read the finished state. The rule chain runs a reset before
 * every activity start.
 */
package link.gaudiya.sandhya

import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.location.Address
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Registered only through the chain below, not as a rule of its own, so its activity launch
     * comes after the reset.
     */
    val rule = createAndroidComposeRule<MainActivity>()

    // The activity starts inside the compose rule, so the singletons are forgotten before it. The
    // lifecycle library keeps its AndroidViewModelFactory, with the first test's Application, in a
    // static; without clearing it every later test's models read the first test's preferences.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            forgetSingletons()
            // getDeclaredField throws if the lifecycle library renames this private field, which
            // fails every test in setup. set(null, null) uses a null receiver because the field is
            // static.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
        }
    }).around(rule)

    private fun text(id: Int) = rule.activity.getString(id)
    /**
     * ViewModelProvider on the activity returns the instance the activity already holds, not a new
     * one.
     */
    private val model get() = ViewModelProvider(rule.activity)[SandhyaModel::class.java]
    /**
     * A check that returns false instead of failing when nothing matches.
     */
    private fun exists(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    private fun await(matcher: SemanticsMatcher) = waitUntil { exists(matcher) }
    /**
     * When the model is ready and both the loading and saving flags are false, the day and
     * preferences for the last action are in place.
     */
    private fun settle() = waitUntil { model.ready && !model.loading && !model.saving }
    /**
     * Scrolls first, so a node below the fold is on screen before the click.
     */
    private fun click(tag: String) = rule.onNodeWithTag(tag).performScrollTo().performClick()
    /**
     * Joins every text value of the node, so two dates compare as whole strings.
     */
    private fun dateText() = rule.onNodeWithTag("dateText").fetchSemanticsNode()
        .config[SemanticsProperties.Text].joinToString { it.text }
    /**
     * Runs on the UI thread through the dispatcher, as the system back button would.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
    /**
     * A node with no test tag gives null and so never matches.
     */
    private fun tagStarts(prefix: String) = SemanticsMatcher("tag starts with $prefix") {
        it.config.getOrElseNullable(SemanticsProperties.TestTag) { null }?.startsWith(prefix) == true
    }

    /**
     * Gives resources for another language while leaving the activity's own configuration
     * unchanged.
     */
    private fun resources(language: String): Resources = rule.activity.createConfigurationContext(
        Configuration(rule.activity.resources.configuration).apply { setLocale(Locale.forLanguageTag(language)) },
    ).resources

    /** From the first screen, as a user: choose city, then the preset with this tag. */
    private fun choosePreset(tag: String) {
        await(hasTestTag("chooseCity"))
        rule.onNodeWithTag("chooseCity").performClick()
        // Scrolls the list to the preset first, since a row far down may not be composed until
        // then.
        rule.onNode(hasScrollAction()).performScrollToNode(hasTestTag(tag))
        rule.onNodeWithTag(tag).performClick()
        await(hasTestTag("dateText"))
        settle()
    }

    @Test
    fun opensAndAsksForAPlace() {
        waitUntil { model.ready }
        rule.onNodeWithText(text(R.string.first_launch)).assertExists()
    }

    @Test
    fun choosingAnOfflineCityShowsItsDay() {
        choosePreset("place.Asia/Kolkata.23.4231")
        rule.onNodeWithTag("openPlace").assert(hasText("Mayapur"))
        // forEachIndexed gives each practice its tag index: practice.0 must read gayatri,
        // practice.1 savitri and practice.2 sarasvati.
        listOf(R.string.gayatri, R.string.savitri, R.string.sarasvati).forEachIndexed { kind, name ->
            rule.onNodeWithTag("practice.$kind").assert(hasAnyDescendant(hasText(text(name))))
        }
        rule.onNodeWithTag("brahma").assert(hasAnyDescendant(hasText(text(R.string.brahma))))
        assertFalse(exists(hasText(text(R.string.first_launch))))
        // A new store reads from storage, so this checks that the choice was written, not only
        // held in the model.
        assertEquals("Mayapur", PreferencesStore(rule.activity).load().place?.name)
    }

    @Test
    fun aSearchResultOpensTheConfirmPanelInView() {
        // Sets two addresses with one name. The test waits for two search results, then picks the
        // one whose coordinates form the clicked tag.
        GeocoderStandIn.addresses = listOf(19.8135 to 85.8312, 19.81 to 85.83).map { (lat, lon) ->
            Address(Locale.US).apply { featureName = "Puri"; latitude = lat; longitude = lon }
        }
        await(hasTestTag("chooseCity"))
        rule.onNodeWithTag("chooseCity").performClick()
        val list = rule.onNode(hasScrollAction())
        list.performScrollToNode(hasTestTag("searchField"))
        rule.onNodeWithTag("searchField").performTextInput("Puri")
        click("searchOnline")
        waitUntil { model.searchResults.size == 2 }
        list.performScrollToNode(hasTestTag("searchResult.19.8135.85.8312"))
        rule.onNodeWithTag("searchResult.19.8135.85.8312").performClick()
        rule.onNodeWithTag("locationCandidate").assertIsDisplayed()
        // A search result carries no time zone, so one is typed into the candidate.
        rule.onNodeWithTag("candidateZone").performTextInput("Asia/Kolkata")
        click("confirmLocation")
        await(hasTestTag("dateText"))
        settle()
        rule.onNodeWithTag("openPlace").assert(hasText("Puri"))
        rule.onNodeWithTag("practice.0").assertExists()
    }

    @Test
    fun manualCoordinatesAreCheckedThenUsed() {
        await(hasTestTag("chooseCity"))
        rule.onNodeWithTag("chooseCity").performClick()
        val list = rule.onNode(hasScrollAction())
        list.performScrollToNode(hasTestTag("manualEntry"))
        rule.onNodeWithTag("manualEntry").performClick()
        list.performScrollToNode(hasTestTag("manualName"))
        rule.onNodeWithTag("manualName").performTextInput("Test Town")
        // Latitude 95 lies outside -90..90, so the first attempt must be refused and nothing
        // saved.
        rule.onNodeWithTag("manualLatitude").performTextInput("95")
        rule.onNodeWithTag("manualLongitude").performTextInput("88.1")
        rule.onNodeWithTag("manualZone").performTextInput("Kolk")
        // The zone suggestion fills the field.
        val suggestion = hasText("Asia/Kolkata") and hasClickAction() and !tagStarts("place.")
        list.performScrollToNode(suggestion)
        rule.onNode(suggestion).performClick()
        rule.onNodeWithTag("manualZone").assert(hasText("Asia/Kolkata"))

        list.performScrollToNode(hasTestTag("useCoordinates"))
        rule.onNodeWithTag("useCoordinates").performClick()
        list.performScrollToNode(hasTestTag("invalidPlace"))
        rule.onNodeWithTag("invalidPlace").assert(hasText(text(R.string.invalid_place)))
        assertNull(PreferencesStore(rule.activity).load().place)

        list.performScrollToNode(hasTestTag("manualLatitude"))
        // A comma is accepted as the decimal mark and stored as 22.5, and editing the field
        // already hides the error.
        rule.onNodeWithTag("manualLatitude").performTextReplacement("22,5")
        assertFalse(exists(hasTestTag("invalidPlace")))
        list.performScrollToNode(hasTestTag("useCoordinates"))
        rule.onNodeWithTag("useCoordinates").performClick()
        await(hasTestTag("dateText"))
        settle()
        rule.onNodeWithTag("openPlace").assert(hasText("Test Town"))
        rule.onNodeWithTag("practice.0").assertExists()
        val saved = PreferencesStore(rule.activity).load().place!!
        assertEquals(listOf("Test Town", 22.5, 88.1, "Asia/Kolkata"), listOf(saved.name, saved.latitude, saved.longitude, saved.timeZoneID))
    }

    @Test
    fun daysMoveAndAPolarWinterDayIsUnavailable() {
        choosePreset("place.Europe/Moscow.68.9707")
        val today = dateText()
        // The today button stays hidden while today is shown.
        assertFalse(exists(hasTestTag("today")))
        click("nextDay")
        settle()
        val next = dateText()
        assertNotEquals(today, next)
        // Two steps forward and one back must land on the first next day.
        click("nextDay")
        settle()
        click("previousDay")
        settle()
        assertEquals(next, dateText())
        click("nextDay")
        settle()
        click("today")
        settle()
        assertEquals(today, dateText())
        assertFalse(exists(hasTestTag("today")))

        // The picker, in its text mode: 21 December 2024 (en input is MM/dd/yyyy).
        click("chooseDate")
        // This matches the picker's English content description, so the test relies on the default
        // English locale.
        rule.onNode(hasContentDescription("Switch to text input mode")).performClick()
        // Only digits are typed, and the field reads them by the MM/dd/yyyy pattern.
        rule.onNode(hasSetTextAction()).performTextReplacement("12212024")
        rule.onNodeWithTag("confirmDate").performClick()
        settle()
        assertFalse(exists(hasTestTag("confirmDate")))
        rule.onNodeWithTag("dateText").assert(hasText("21", true) and hasText("December", true) and hasText("2024", true))
        // For this preset's place, the chosen day has no solar event, so no practice rows appear.
        rule.onNodeWithTag("unavailable").assert(hasAnyDescendant(hasText(text(R.string.no_solar_event))))
        assertFalse(exists(hasTestTag("practice.0")))
    }

    @Test
    fun anEventOpensItsDetails() {
        choosePreset("place.Asia/Kolkata.23.4231")
        val ekadashi = tagStarts("event.ekadashi.")
        // Lunar days 11 and 26 are at most about 16 days apart.
        for (step in 0 until 20) {
            if (exists(ekadashi)) break
            click("nextDay")
            settle()
        }
        // The expected name, description and source reference are read from the bundled event
        // catalog, so the test follows edits to it.
        val catalog = rule.activity.assets.open("gaurabda-events.json").bufferedReader().use { JSONObject(it.readText()) }
        val definitions = catalog.getJSONArray("definitions")
        val definition = (0 until definitions.length()).map { definitions.getJSONObject(it) }.first { it.getString("id") == "ekadashi" }
        val name = definition.getJSONObject("names").getString("en")
        val event = model.day!!.events.first { it.definitionIdentifier == "ekadashi" }
        // Guards the loop below, which would pass if there were no details at all.
        assertTrue(event.detailsEn.isNotEmpty())

        rule.onNode(ekadashi).performScrollTo().performClick()
        await(hasTestTag("eventDetails"))
        val details = rule.onNodeWithTag("eventDetails")
        details.assert(hasAnyDescendant(hasText(name)))
        // Without an English description, the screen must show no_description.
        val description = definition.optJSONObject("descriptions")?.getString("en") ?: text(R.string.no_description)
        details.assert(hasAnyDescendant(hasText(description)))
        event.detailsEn.forEach { details.assert(hasAnyDescendant(hasText(it))) }
        details.assert(hasAnyDescendant(hasText(definition.getJSONObject("source").getString("reference"))))

        // Back from the details returns to the calendar, which still shows the event.
        rule.onNodeWithTag("back").performClick()
        await(ekadashi)
    }

    @Test
    fun languageSwitchesTheInterface() {
        val ru = resources("ru")
        await(hasTestTag("openSettings"))
        rule.onNodeWithTag("openSettings").performClick()
        rule.onNodeWithTag("language.ru").performClick()
        // Waiting for the settings title in Russian shows the interface redrew in the new
        // language.
        await(hasText(ru.getString(R.string.settings)))
        settle()
        rule.onNodeWithTag("language.ru").assertIsSelected()
        rule.onNodeWithText(ru.getString(R.string.language)).assertExists()
        assertFalse(exists(hasText(text(R.string.settings))))
        // The choice is written to storage, not only held in the model.
        assertEquals("ru", PreferencesStore(rule.activity).load().language)
        rule.onNodeWithTag("back").performClick()
        // With no place chosen, back leads to the Russian first-launch screen.
        rule.onNodeWithText(ru.getString(R.string.first_launch)).assertExists()

        rule.onNodeWithTag("openSettings").performClick()
        rule.onNodeWithTag("language.en").performClick()
        await(hasText(text(R.string.settings)))
        settle()
        rule.onNodeWithTag("language.en").assertIsSelected()
        assertFalse(exists(hasText(ru.getString(R.string.settings))))
    }

    @Test
    fun sourcesShowTheBundledLicences() {
        await(hasTestTag("openSettings"))
        rule.onNodeWithTag("openSettings").performClick()
        click("openSources")
        fun paragraphs(name: String) = rule.activity.assets.open(name).bufferedReader().use { it.readText() }
            .split(Regex("\\r?\\n\\s*\\n")).map { it.trim() }.filter { it.isNotEmpty() }
        val list = rule.onNode(hasScrollAction())
        val notices = paragraphs("ThirdPartyNotices.txt")
        rule.onNodeWithTag("sourceTitle").assert(hasText("ThirdPartyNotices.txt"))
        // Checks the first two paragraphs of the notices file, scrolling to each.
        notices.take(2).forEach { list.performScrollToNode(hasText(it)); rule.onNodeWithText(it).assertExists() }

        // hasClickAction picks the list entry for the file, not other text with the same name.
        list.performScrollToNode(hasText("Swift-LICENSE.txt") and hasClickAction())
        rule.onNode(hasText("Swift-LICENSE.txt") and hasClickAction()).performClick()
        rule.onNodeWithTag("sourceTitle").assert(hasText("Swift-LICENSE.txt"))
        val swift = paragraphs("Swift-LICENSE.txt").first()
        list.performScrollToNode(hasText(swift))
        rule.onNodeWithText(swift).assertExists()
        // Opening another file replaces the notices, so only one file shows at a time.
        assertFalse(exists(hasText(notices.first())))
    }

    @Test
    fun settingsShowAboutAndOpenLinks() {
        await(hasTestTag("openSettings"))
        rule.onNodeWithTag("openSettings").performClick()
        listOf(R.string.about_calculation, R.string.calculation_note, R.string.polar_note, R.string.privacy_note)
            .forEach { rule.onNodeWithText(text(it)).assertExists() }

        val shadow = shadowOf(rule.activity.application)
        // The shadow records started activities, so the mail intent can be read without any app
        // handling it.
        click("supportEmail")
        val mail = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data?.scheme)
        assertFalse(exists(hasTestTag("cannotOpenLink")))

        // Nothing on this device handles the link.
        shadow.checkActivities(true)
        // With activity checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, and the screen must then show cannot_open_link. finally turns
        // the check off again.
        try {
            click("privacyPolicy")
            rule.onNodeWithTag("cannotOpenLink").assert(hasText(text(R.string.cannot_open_link)))
        } finally {
            shadow.checkActivities(false)
        }
    }

    @Test
    fun backFollowsTheScreenRules() {
        // The states are built here, so the back rules are checked without the UI.
        val screen = mutableStateOf("calendar")
        val from = mutableStateOf("notifications")
        val pending = mutableStateOf<String?>("sources")
        sandhyaAppBack(screen, from, pending)
        // A pending notification return wins over the screen rules and is cleared after use.
        assertEquals("sources" to null, screen.value to pending.value)
        // Each start screen maps to where one back must lead. start is the failure message, so a
        // wrong entry names itself.
        mapOf("place" to "notifications", "notifications" to "settings", "updates" to "settings", "sources" to "settings",
            "settings" to "calendar", "event" to "calendar").forEach { (start, expected) ->
            screen.value = start
            sandhyaAppBack(screen, from, pending)
            assertEquals(start, expected, screen.value)
        }
    }

    @Test
    fun aNotificationDateOpensOverSettingsAndBackReturns() {
        choosePreset("place.Asia/Kolkata.23.4231")
        rule.onNodeWithTag("openSettings").performClick()
        await(hasTestTag("openSources"))
        // Delivers a date with the same notificationDate extra that post puts on a reminder's tap,
        // while MainActivity shows settings.
        rule.runOnUiThread {
            // A copy of the launch intent (action, categories, component), so ActivityScenario still
            // recognises the activity after setIntent and can close it.
            val intent = Intent(rule.activity.intent).putExtra("notificationDate", "2030-01-15")
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent)
        }
        await(hasTestTag("dateText"))
        settle()
        // The calendar opens on the notification's date and shows its practices.
        rule.onNodeWithTag("dateText").assert(hasText("15", true) and hasText("January", true) and hasText("2030", true))
        rule.onNodeWithTag("practice.0").assertExists()
        // The first back returns to settings, which the date opened over, and the second reaches
        // the calendar.
        back()
        await(hasTestTag("openSources"))
        back()
        await(hasTestTag("dateText"))
    }
}
