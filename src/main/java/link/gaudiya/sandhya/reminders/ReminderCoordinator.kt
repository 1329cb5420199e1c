/*
 * Plans, installs and delivers reminders under one lock, keeping the state in the queue store and
 * acting through the platform. refresh reads preferences and platform access, gets a plan from the
 * provider and merges it with still-due entries. It schedules the result under a fresh random
 * token, moving the stored queue from "installing" to "active", or writes an inactive or "failed"
 * queue instead. deliver accepts a firing only when its token and preference fingerprint match the
 * active queue, and records the delivery before posting. status and refresh both report through
 * summarize.
 */
package link.gaudiya.sandhya.reminders

import java.util.UUID
import link.gaudiya.sandhya.AppPreferences

/**
 * Platform-neutral owner of deterministic queue planning, token-guarded installation,
 * delivery, renewal, and status.
 */
class ReminderCoordinator(
    private val preferences: () -> AppPreferences,
    private val queueStore: QueueStore,
    private val platform: ReminderPlatform,
    private val provider: PlanProvider,
    private val catalog: String,
    private val renewal: (String) -> Pair<String, String>,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Every public method holds this lock, so one method's queue read and write never interleave
     * with another's.
     */
    private val lock = Any()

    /**
     * A stored queue counts as current only while its fingerprint equals the one computed from the
     * present preferences and catalog.
     */
    private fun fingerprint(prefs: AppPreferences): String = reminderFingerprint(prefs, catalog)

    // Keeps delivery records from the last 35 days, newest 512 only.
    private fun retained(queue: ReminderQueue, now: Long): Map<String, Long> = queue.delivered
        .filterValues { it >= now - 3_024_000_000L }
        .entries.sortedByDescending { it.value }.take(512)
        .associate { it.key to it.value }

    /**
     * Festival entries (priority above 0) get room first, and practices fill what is left. With
     * limit 60, 20 festivals and 50 practices give all 20 festivals plus the 40 earliest
     * practices. With 70 festivals, the practice share is coerced from -10 to 0. The result is
     * re-sorted by fire time, then id.
     */
    private fun selectQueueEntries(
        entries: List<ReminderEntry>,
        limit: Int,
    ): List<ReminderEntry> {
        val order = compareBy<ReminderEntry> { it.fireMillis }.thenBy { it.id }
        val festivals = entries.filter { it.priority > 0 }.sortedWith(order)
        val practices = entries.filter { it.priority == 0 }.sortedWith(order)
        return (festivals.take(limit) + practices.take((limit - festivals.size).coerceAtLeast(0)))
            .sortedWith(order)
    }

    fun status(): ReminderStatus = synchronized(lock) {
        val prefs = preferences()
        platform.prepare(prefs.language)
        summarize(prefs, platform.access(), queueStore.read())
    }

    /**
     * Reports a blocked channel only when the user has turned on a reminder kind that the platform
     * denies.
     */
    private fun summarize(
        prefs: AppPreferences,
        current: ReminderAccess,
        queue: ReminderQueue,
    ): ReminderStatus {
        val blockedPractice = !current.practice && (prefs.reminders.before || prefs.reminders.atTime)
        val blockedFestival = !current.festival && prefs.reminders.festivals &&
            (prefs.reminders.previousDay || prefs.reminders.brahma || prefs.reminders.paranaStart)
        val wanted = when {
            current.exact -> AlarmMode.EXACT
            prefs.reminders.allowInexact -> AlarmMode.INEXACT
            else -> AlarmMode.NONE
        }
        val finite = queue.until
        // The first matching case wins, so disabled reminders read "off" even when the stored
        // queue has failed. An active queue counts only if both its fingerprint and its mode match
        // the current ones. A null `until` then reads "empty", and a past one reads "expired".
        val code = when {
            !prefs.reminders.enabled -> "off"
            prefs.place == null -> "needs_location"
            !current.notifications -> "blocked"
            !current.exact && !prefs.reminders.allowInexact -> "exact_required"
            queue.phase == "failed" -> "failed"
            queue.phase == "active" && queue.fingerprint == fingerprint(prefs) &&
                queue.mode == wanted -> when {
                finite == null -> "empty"
                finite <= clock() -> "expired"
                else -> "scheduled"
            }
            else -> "not_scheduled"
        }
        val pending = queue.entries.count { it.id !in queue.delivered }
        return ReminderStatus(
            code, queue.mode, finite, pending, blockedPractice, blockedFestival,
            current.notifications, current.exact,
        )
    }

    fun refresh(): ReminderStatus {
        synchronized(lock) {
            val prefs = preferences()
            platform.prepare(prefs.language)
            val current = platform.access()
            val existing = queueStore.read()
            val time = clock()
            var staged = emptyList<ReminderEntry>()
            try {
                val enabled = prefs.reminders.enabled
                // Tells the platform whether reminders should run at all, before anything is
                // planned.
                platform.maintain(enabled && prefs.place != null)
                val wanted = when {
                    current.exact -> AlarmMode.EXACT
                    prefs.reminders.allowInexact -> AlarmMode.INEXACT
                    else -> AlarmMode.NONE
                }

                // With nothing to schedule, every stored entry is cancelled and shown
                // notifications are dismissed. The queue is then replaced by one with no entries,
                // which keeps only the retained delivery history.
                if (!enabled || prefs.place == null || !current.notifications || wanted == AlarmMode.NONE) {
                    existing.entries.forEach(platform::cancel)
                    platform.dismissAll()
                    val inactive = ReminderQueue(
                        fingerprint = fingerprint(prefs),
                        createdAt = time,
                        delivered = retained(existing, time),
                    )
                    queueStore.write(inactive)
                    return summarize(prefs, current, inactive)
                }

                val delivered = retained(existing, time)
                val result = provider.make(prefs, current, time)
                // A failed check throws IllegalStateException, which the catch below turns into a
                // "failed" queue.
                check(result.size <= ReminderPlanLimit)
                check(result.map { it.id }.distinct().size == result.size)
                check(result.all {
                    (it.channel == "practice" || it.channel == "festival") &&
                        it.expiresMillis > it.fireMillis && it.priority in 0..1
                })
                // Preferences are read again after planning. If they changed meanwhile, the plan
                // is stale, so this returns the new settings' status without cancelling or writing
                // anything.
                val settled = preferences()
                if (fingerprint(settled) != fingerprint(prefs)) return summarize(settled, platform.access(), existing)
                val finalTime = clock()
                // Entries already due but not yet expired are carried over from a matching active
                // queue, so a refresh does not drop a reminder that is about to post. They are
                // kept only while their channel is still allowed.
                val previousItems = if (existing.phase == "active" &&
                    existing.fingerprint == fingerprint(prefs)
                ) {
                    existing.entries.filter {
                        it.fireMillis <= finalTime && it.expiresMillis > finalTime &&
                            when (it.channel) {
                                "practice" -> current.practice
                                "festival" -> current.festival
                                else -> false
                            }
                    }
                } else emptyList()
                // Plan entries must fire after the refresh began and still be unexpired at
                // finalTime. Carried-over entries come first, so distinctBy keeps them over plan
                // entries with the same id.
                val fresh = previousItems + result.filter {
                    it.fireMillis > time && it.expiresMillis > finalTime
                }
                val selected = selectQueueEntries(
                    fresh.filter { it.id !in delivered }.distinctBy { it.id },
                    ReminderPlanLimit,
                )
                val finiteUntil = selected.maxOfOrNull { it.fireMillis }
                val queued = selected.toMutableList()
                if (finiteUntil != null && current.renewal) {
                    // Renew within 8 days, 12 hours before the last entry, but not sooner than a minute from now.
                    val proposed = (time + 691_200_000L)
                        .coerceAtMost(finiteUntil - 43_200_000L)
                        .coerceAtLeast(time + 60_000)
                    if (proposed < finiteUntil) {
                        val copy = renewal(prefs.language)
                        // The renewal is appended after selection and expires with the last entry.
                        queued += ReminderEntry(
                            "sandhya.renew.$proposed", "renewal", proposed,
                            finiteUntil, null, copy.first, copy.second,
                        )
                    }
                }
                existing.entries.forEach(platform::cancel)
                // Recorded so that the catch can cancel entries scheduled before a failure.
                staged = queued
                val token = UUID.randomUUID().toString()
                val installing = ReminderQueue(
                    token, fingerprint(prefs), "installing", wanted, time, finiteUntil, queued,
                    delivered,
                )
                // The queue is stored as "installing" under the new token before scheduling, so
                // deliveries carrying an older token fail the token check. It becomes "active"
                // only after every entry is scheduled.
                queueStore.write(installing)
                queued.forEach { platform.schedule(it, token, wanted) }
                val active = installing.copy(phase = "active")
                queueStore.write(active)
                return summarize(prefs, current, active)
            } catch (_: Exception) {
                (existing.entries + staged).forEach { runCatching { platform.cancel(it) } }
                // Each cancel runs inside runCatching, so one failing cancel does not stop the
                // rest. The failed queue keeps the retained history, and an error while writing it
                // is swallowed.
                val failed = ReminderQueue(
                    fingerprint = fingerprint(prefs),
                    phase = "failed",
                    createdAt = time,
                    delivered = retained(existing, time),
                )
                runCatching { queueStore.write(failed) }
                return ReminderStatus("failed")
            }
        }
    }

    /**
     * Returns false, and records nothing, for disabled reminders, a stale or foreign token, a
     * changed fingerprint, an id already delivered, an unknown id, or a firing before its time.
     */
    fun deliver(id: String, token: String): Boolean {
        synchronized(lock) {
            val queue = queueStore.read()
            val prefs = preferences()
            if (
                !prefs.reminders.enabled || queue.phase != "active" || queue.token != token ||
                queue.fingerprint != fingerprint(prefs) || id in queue.delivered
            ) return false
            val entry = queue.entries.firstOrNull { it.id == id } ?: return false
            val delivery = clock()
            if (delivery < entry.fireMillis) return false
            // The entry is removed and its delivery stored before posting, so a repeated firing
            // with this id is rejected. If the write fails, nothing is posted.
            val remaining = queue.entries.filter { it.id != id }
            val history = (retained(queue, delivery) + (id to delivery))
                .entries.sortedByDescending { it.value }
                .take(512)
                .associate { it.key to it.value }
            val next = queue.copy(entries = remaining, delivered = history)
            try {
                queueStore.write(next)
            } catch (_: Exception) {
                return false
            }
            // An expired entry is recorded as delivered but not posted.
            if (delivery >= entry.expiresMillis) return false
            platform.prepare(prefs.language)
            // The flag is true when delivery comes more than a minute after the scheduled time.
            return platform.post(
                entry,
                prefs.language,
                delivery - entry.fireMillis > 60_000L,
            )
        }
    }

    /**
     * Posts a one-off practice entry that expires a minute later, without touching the queue or
     * the store.
     */
    fun testNotification(words: (String) -> Pair<String, String>): Boolean {
        synchronized(lock) {
            val prefs = preferences()
            platform.prepare(prefs.language)
            val time = clock()
            val copy = words(prefs.language)
            return platform.post(
                ReminderEntry(
                    "sandhya.test", "practice", time, time + 60_000, null, copy.first,
                    copy.second,
                ),
                prefs.language,
                false,
            )
        }
    }

    private companion object {
        // Most entries a plan may contain and a queue may hold.
        const val ReminderPlanLimit = 60
    }
}
