/*
 * Robolectric tests of the reminder feature, in two halves. The first four tests drive a
 * SandhyaModel set to Moscow against Robolectric's alarm, notification and job services: turning
 * reminders on installs exact alarms and a periodic job, changing preferences replaces them,
 * blocked notifications clear them, a fired alarm posts localized text, and a boot broadcast leads
 * to a refresh job that restores the same alarms. The last two tests build a ReminderCoordinator
 * by hand around a recording platform, a fixed plan and a settable clock, and check delivery
 * tokens, due times, expiry and how plans merge. setUp drops the process-wide Reminders and
 * Updates instances first, so no test inherits another test's coordinator.
 */
package link.gaudiya.sandhya

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import link.gaudiya.sandhya.core.CalendarPlace
import link.gaudiya.sandhya.reminders.AlarmMode
import link.gaudiya.sandhya.reminders.PlanProvider
import link.gaudiya.sandhya.reminders.QueueStore
import link.gaudiya.sandhya.reminders.ReminderAccess
import link.gaudiya.sandhya.reminders.ReminderCoordinator
import link.gaudiya.sandhya.reminders.ReminderEntry
import link.gaudiya.sandhya.reminders.ReminderJobService
import link.gaudiya.sandhya.reminders.ReminderPlatform
import link.gaudiya.sandhya.reminders.Reminders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private lateinit var app: Application
    private lateinit var alarms: AlarmManager
    private lateinit var notifications: NotificationManager
    private lateinit var jobs: JobScheduler
    /**
     * Zone of the Moscow preset, used to turn fire instants into the clock times and dates the
     * notifications are expected to show.
     */
    private val moscow = ZoneId.of("Europe/Moscow")

    @Before
    fun setUp() {
        // Runs first, so the services fetched below and every later Reminders call belong to this
        // test's Application.
        forgetSingletons()
        app = RuntimeEnvironment.getApplication()
        // Granted up front, so reminder status does not hinge on the runtime permission; the
        // blocked test turns notifications off in the notification manager instead.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With exact alarms allowed, the tests below expect AlarmMode.EXACT and alarms with an
        // exact window.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        alarms = app.getSystemService(AlarmManager::class.java)
        notifications = app.getSystemService(NotificationManager::class.java)
        jobs = app.getSystemService(JobScheduler::class.java)
    }

    /**
     * Alarms the shadow AlarmManager currently holds; cancelling one removes it from this list.
     */
    private fun scheduled() = shadowOf(alarms).scheduledAlarms
    /**
     * Every notification posted so far, including those from earlier steps of the same test.
     */
    private fun posted() = shadowOf(notifications).allNotifications

    /** Waits until no day calculation or reminder refresh is running. */
    private fun settle(model: SandhyaModel) = waitUntil { !model.loading && !model.refreshingReminders }

    /**
     * Builds the model, waits for its places, chooses the preset whose English name is Moscow and
     * waits for the day and reminder work that choice starts; choosePlace must report success.
     */
    private fun modelInMoscow(): SandhyaModel {
        val model = SandhyaModel(app)
        waitUntil { model.ready }
        val place = model.places.first { it.displayName("en") == "Moscow" }
        assertTrue(runBlocking { model.choosePlace(place) })
        settle(model)
        return model
    }

    /**
     * Counts alarms due within 24 hours (86,400,000 ms) of the real clock, to compare how dense
     * the first day is before and after a preference change.
     */
    private fun inNextDay() = scheduled().count { it.triggerAtMs < System.currentTimeMillis() + 86_400_000L }

    @Test
    fun settingsScheduleChangeAndCancelAlarms() {
        val model = modelInMoscow()
        assertEquals("off", model.reminderStatus.code)
        assertTrue(scheduled().isEmpty())

        // Taken before enabling, so every alarm must trigger strictly after this instant and the
        // horizon must reach past one day from it.
        val start = System.currentTimeMillis()
        // Reporting the permission as granted is what turns reminders on here; the preference
        // flips asynchronously, hence the wait.
        model.notificationPermissionResult(true)
        waitUntil { model.preferences.reminders.enabled }
        settle(model)
        val status = model.reminderStatus
        assertEquals("scheduled", status.code)
        assertEquals(AlarmMode.EXACT, status.mode)
        // until is the latest trigger time (checked below), so the schedule must reach more than
        // 24 hours ahead.
        assertTrue(status.until!! > start + 86_400_000L)
        // The status's pending count equals the number of alarms actually installed.
        assertEquals(status.pending, scheduled().size)
        assertTrue(scheduled().all { it.triggerAtMs in (start + 1)..status.until!! })
        // WINDOW_EXACT shows that each alarm was set as exact, matching status.mode.
        assertTrue(scheduled().all { it.windowLengthMs == ShadowAlarmManager.WINDOW_EXACT })
        assertEquals(status.until, scheduled().maxOf { it.triggerAtMs })
        // Enabling reminders also registers the periodic job under PERIODIC_ID.
        assertNotNull(jobs.getPendingJob(ReminderJobService.PERIODIC_ID))

        // Without "before" reminders the first day holds fewer alarms, and the old ones are gone.
        val dayBefore = inNextDay()
        runBlocking { setNotifyBefore(model, false) }
        settle(model)
        // The stored preferences equal enabled=true and before=false with every other field at its
        // default, so the change touched nothing else.
        assertEquals(ReminderPreferences(enabled = true, before = false), PreferencesStore(app).load().reminders)
        assertEquals("scheduled", model.reminderStatus.code)
        assertEquals(model.reminderStatus.pending, scheduled().size)
        // The message shows both counts if the first day did not shrink.
        assertTrue("$dayBefore -> ${inNextDay()}", inNextDay() < dayBefore)

        // Disabling through the same preferences call must cancel every alarm and remove the
        // periodic job.
        runBlocking { model.chooseReminderPreferences(model.preferences.reminders.copy(enabled = false)) }
        settle(model)
        assertEquals("off", model.reminderStatus.code)
        assertTrue(scheduled().isEmpty())
        assertNull(jobs.getPendingJob(ReminderJobService.PERIODIC_ID))
    }

    @Test
    fun testNotificationAndBlockedNotifications() {
        val model = modelInMoscow()
        // Only enabled is set; every other preference keeps its default.
        runBlocking { model.chooseReminderPreferences(ReminderPreferences(enabled = true)) }
        settle(model)
        assertEquals("scheduled", model.reminderStatus.code)

        // testNotification reports its outcome asynchronously through testNotificationResult,
        // which stays null until then.
        model.testNotification()
        waitUntil { model.testNotificationResult != null }
        assertEquals(true, model.testNotificationResult)
        // single() also proves the test notification is the only one posted; android.title is the
        // key of Notification.EXTRA_TITLE.
        val test = posted().single()
        assertEquals("Sandhya test", test.extras.getString("android.title"))

        // Turns the app's notifications off in the shadow manager while the permission granted in
        // setUp stays.
        shadowOf(notifications).setNotificationsEnabled(false)
        // After a refresh with notifications off, the status must read blocked and no alarm may
        // remain.
        model.refreshReminders()
        settle(model)
        assertEquals("blocked", model.reminderStatus.code)
        assertTrue(scheduled().isEmpty())
        model.testNotification()
        // A test notification now fails, reported as false rather than left null.
        waitUntil { model.testNotificationResult == false }
    }

    /**
     * The coordinator reads System.currentTimeMillis, which Robolectric leaves on the real clock in
     * app code (neither ShadowSystemClock.advanceBy nor idling the looper moves it), so the app's
     * own coordinator gets a clock the test can set, standing in for the device's wall clock.
     */
    private var wallClock = 0L

    /**
     * Called before the model exists, so the clock is replaced before the model's first refresh;
     * the field receives a () -> Long lambda that reads wallClock, starting at the real current
     * time.
     */
    private fun settableWallClock() {
        wallClock = System.currentTimeMillis()
        val clock: () -> Long = { wallClock }
        ReminderCoordinator::class.java.getDeclaredField("clock").apply { isAccessible = true }
            .set(Reminders.coordinator(app), clock)
    }

    /** Moves the clock to the earliest alarm, fires it and returns the notification it posts. */
    private fun fireEarliest(): Pair<Long, Notification> {
        // Moves wallClock to exactly the earliest trigger, since deliveryRules shows a delivery
        // even one millisecond early is refused.
        val alarm = scheduled().minBy { it.triggerAtMs }
        wallClock = alarm.triggerAtMs
        // A snapshot of what was already shown, so the new notification can be picked out by set
        // difference; single() fails if firing posts none or several.
        val earlier = posted()
        // fireAlarm sends the alarm's PendingIntent; posting finishes asynchronously, hence the
        // wait.
        shadowOf(alarms).fireAlarm(alarm)
        waitUntil { posted().size > earlier.size }
        return alarm.triggerAtMs to (posted() - earlier.toSet()).single()
    }

    @Test
    fun firedAlarmPostsPracticeTimeInChosenLanguageAndOpensItsDate() {
        // The default zone is UTC while the place is Moscow (UTC+3), so the expected HH:mm and
        // date, formatted in Moscow time, only match if the app uses the place's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        settableWallClock()
        val model = modelInMoscow()
        runBlocking { model.chooseLanguage("ru") }
        // before=false and festivals=false leave only at-time practice reminders, so the earliest
        // alarm carries one of the three practice titles.
        runBlocking { model.chooseReminderPreferences(ReminderPreferences(enabled = true, before = false, festivals = false)) }
        settle(model)
        assertEquals("scheduled", model.reminderStatus.code)
        // Formats fire instants as Moscow clock times for the expected body text.
        val clock = DateTimeFormatter.ofPattern("HH:mm").withZone(moscow)

        val (ruAt, ru) = fireEarliest()
        assertTrue(ru.extras.getString("android.title") in listOf("Гаятри", "Савитри", "Сарасвати"))
        val ruText = ru.extras.getCharSequence("android.text").toString()
        assertTrue(ruText, ruText.startsWith("Сейчас, ${clock.format(Instant.ofEpochMilli(ruAt))} ("))
        assertTrue(ruText, ruText.endsWith("Москва"))
        // The content intent must target MainActivity and carry, as notificationDate, the fire
        // instant's Moscow date in ISO yyyy-MM-dd form.
        val open = shadowOf(ru.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertEquals(Instant.ofEpochMilli(ruAt).atZone(moscow).toLocalDate().toString(), open.getStringExtra("notificationDate"))

        // After the language change and the work it starts, the next fired alarm must post English
        // text.
        runBlocking { model.chooseLanguage("en") }
        settle(model)
        val (enAt, en) = fireEarliest()
        // The next earliest alarm lies after the one already fired, so the English notification
        // comes from a later practice.
        assertTrue(enAt > ruAt)
        assertTrue(en.extras.getString("android.title") in listOf("Gayatri", "Savitri", "Sarasvati"))
        val enText = en.extras.getCharSequence("android.text").toString()
        assertTrue(enText, enText.startsWith("Now, ${clock.format(Instant.ofEpochMilli(enAt))} ("))
        assertTrue(enText, enText.endsWith("Moscow"))
    }

    /** The renewal's id carries the time of the refresh that made it, so it stands as one name. */
    private fun alarmIds() = scheduled().map {
        // Reads each alarm's id extra from its PendingIntent, maps any id that starts with
        // sandhya.renew. to renewal, and sorts the list, so two schedules compare equal whatever
        // their order or refresh time.
        shadowOf(it.operation).savedIntent.getStringExtra("id")!!.replace(Regex("^sandhya\\.renew\\..*"), "renewal")
    }.sorted()

    @Test
    fun bootSchedulesJobThatRestoresAlarms() {
        val model = modelInMoscow()
        runBlocking { model.chooseReminderPreferences(ReminderPreferences(enabled = true)) }
        settle(model)
        // The ids before the simulated reboot, compared with the restored ones at the end.
        val ids = alarmIds()
        assertTrue(ids.isNotEmpty())
        // A reboot clears every alarm.
        scheduled().forEach { alarms.cancel(it.operation) }
        assertTrue(scheduled().isEmpty())

        // The effect checked here is a pending job under REFRESH_ID; Robolectric does not run
        // jobs, so the test starts the service by hand.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitUntil { jobs.getPendingJob(ReminderJobService.REFRESH_ID) != null }
        // create() runs the service's onCreate before onStartJob, in the order the system uses.
        val service = Robolectric.buildService(ReminderJobService::class.java).create().get()
        // JobParameters has no public constructor; the 13-argument one is found by reflection and
        // given the job id REFRESH_ID and empty bundles, with every other argument null, zero or
        // false.
        val params = JobParameters::class.java.constructors.first { it.parameterCount == 13 }.newInstance(
            null, null, ReminderJobService.REFRESH_ID, PersistableBundle(), Bundle(), null, 0, false, false, false,
            null, null, null,
        ) as JobParameters
        // true means the work goes on after onStartJob returns; its end shows as isJobFinished on
        // the shadow.
        assertTrue(service.onStartJob(params))
        waitUntil { shadowOf(service).isJobFinished }
        // The job must finish without asking to be rescheduled, and the restored ids must equal
        // those before the reboot.
        assertFalse(shadowOf(service).isRescheduleNeeded)
        assertEquals(ids, alarmIds())
    }

    // ---- the coordinator's rules, on a recording platform ----------------------------------------

    private class Recorder : ReminderPlatform {
        /**
         * Maps each id to the token of its latest schedule call; cancel removes the id, so the
         * keys are the ids currently installed.
         */
        val installed = mutableMapOf<String, String>()
        /**
         * Every cancelled id in call order, kept even if the id is installed again later.
         */
        val cancelled = mutableListOf<String>()
        /**
         * Ids passed to post, in order; post reports success each time.
         */
        val shown = mutableListOf<String>()
        /**
         * Reports notifications and exact alarms as both allowed.
         */
        override fun access() = ReminderAccess(notifications = true, exact = true)
        override fun schedule(entry: ReminderEntry, token: String, mode: AlarmMode) { installed[entry.id] = token }
        override fun cancel(entry: ReminderEntry) { cancelled += entry.id; installed.remove(entry.id) }
        /**
         * maintain and dismissAll do nothing, so job scheduling and dismissal stay outside the
         * rule tests.
         */
        override fun maintain(enabled: Boolean) {}
        override fun post(entry: ReminderEntry, language: String, delayed: Boolean): Boolean { shown += entry.id; return true }
        override fun dismissAll() {}
    }

    /**
     * The coordinator's clock for the rule tests, in epoch milliseconds and apart from the real
     * clock; the tests move it by hand.
     */
    private var now = 1_800_000_000_000L
    /**
     * What the plan provider hands back on the next refresh, whatever the preferences, access or
     * time.
     */
    private var plan = emptyList<ReminderEntry>()
    private val platform = Recorder()
    /**
     * Lazy so that app, set in setUp, exists before the queue file path is built under the app's
     * files directory.
     */
    private val store by lazy { QueueStore(File(app.filesDir, "rules/queue.json")) }
    /**
     * Built with fixed Moscow preferences that have reminders on, the Recorder, a provider that
     * returns plan, fixed catalog and renewal values, and a clock that returns now.
     */
    private val coordinator by lazy {
        val prefs = AppPreferences(
            "en", CalendarPlace("Moscow", 55.75, 37.62, "Europe/Moscow"),
            reminders = ReminderPreferences(enabled = true),
        )
        ReminderCoordinator(
            { prefs }, store, platform,
            object : PlanProvider {
                override fun make(p: AppPreferences, access: ReminderAccess, nowMillis: Long) = plan
            },
            "catalog", { "renew" to "renew" }, { now },
        )
    }

    /**
     * Valid for one hour by default; festival switches the channel string from practice to
     * festival and the last number from 0 to 1, and the id also fills the entry's two text fields.
     */
    private fun entry(id: String, fire: Long, expires: Long = fire + 3_600_000L, festival: Boolean = false) =
        ReminderEntry(id, if (festival) "festival" else "practice", fire, expires, null, id, id, if (festival) 1 else 0)

    /**
     * Installed ids other than renewal alarms, whose ids start with sandhya.renew.
     */
    private fun planned() = platform.installed.keys.filter { !it.startsWith("sandhya.renew") }.toSet()

    @Test
    fun deliveryRules() {
        // a fires in one hour; b fires in two hours and stays valid for only one minute, from
        // 7,200,000 to 7,260,000 ms after the start.
        plan = listOf(entry("a", now + 3_600_000L), entry("b", now + 7_200_000L, now + 7_260_000L))
        // The second refresh must install a with a new token, so the token saved here goes stale.
        coordinator.refresh()
        val earlier = platform.installed.getValue("a")
        assertEquals("scheduled", coordinator.refresh().code)
        val token = platform.installed.getValue("a")

        // At a's time: the earlier install's token is refused; a millisecond early is refused but
        // not used up; on time it posts once.
        now += 3_600_000L
        assertFalse(coordinator.deliver("a", earlier))
        now -= 1
        assertFalse(coordinator.deliver("a", token))
        now += 1
        assertTrue(coordinator.deliver("a", token))
        assertFalse(coordinator.deliver("a", token))
        assertEquals(listOf("a"), platform.shown)

        // b delivered at its expiry is used up without posting.
        now += 3_660_000L
        assertFalse(coordinator.deliver("b", token))
        assertEquals(listOf("a"), platform.shown)
        // The expired entry is still recorded in the stored queue's delivered set, although
        // nothing was shown.
        assertTrue("b" in store.read().delivered)
    }

    @Test
    fun planRules() {
        // 30 practices fall due but stay valid; the next plan brings 15 practices and 45 festivals.
        plan = (1..30).map { entry("p$it", now + it * 60_000L, now + 86_400_000L) }
        coordinator.refresh()
        // One hour later every p entry is past its fire time but still inside its one-day
        // validity.
        now += 3_600_000L
        val fresh = (1..15).map { entry("q$it", now + it * 60_000L) }
        val festivals = (1..45).map { entry("f$it", now + 86_400_000L + it * 60_000L, festival = true) }
        plan = fresh + festivals
        assertEquals("scheduled", coordinator.refresh().code)
        // Expected: all 45 festivals plus p1 to p15 from the previous plan, 60 planned alarms in
        // all; none of q1 to q15 and none of p16 to p30 is installed.
        assertEquals(festivals.map { it.id }.toSet() + (1..15).map { "p$it" }, planned())

        val before = platform.installed.keys.toSet()
        // Two entries that share the id x make the plan invalid.
        plan = listOf(entry("x", now + 60_000L), entry("x", now + 120_000L))
        assertEquals("failed", coordinator.refresh().code)
        // On failure every id installed before is cancelled and nothing stays installed.
        assertTrue(platform.cancelled.containsAll(before))
        assertTrue(platform.installed.isEmpty())
        // The failed status lasts for later status() calls, not only as refresh's return value.
        assertEquals("failed", coordinator.status().code)
    }
}
