/*
 * Builds the reminder list for a saved place by asking NativeEngine for a plan and turning each
 * returned JSON object into a ReminderEntry. Practice reminders get their title and body from
 * localized string resources, filled with times formatted in the place's zone. Reminders on other
 * channels take their title and body from the engine and only append the place name. Engine
 * timestamps arrive as seconds and pass through the millis helper before any comparison or
 * formatting.
 */
package link.gaudiya.sandhya.reminders

import android.content.Context
import java.time.Instant
import kotlin.math.roundToLong
import link.gaudiya.sandhya.AppPreferences
import link.gaudiya.sandhya.R
import link.gaudiya.sandhya.core.CalendarFormat
import link.gaudiya.sandhya.core.CalendarPlace
import link.gaudiya.sandhya.core.NativeEngine
import org.json.JSONObject

class NativePlanProvider(
    private val context: Context
) : PlanProvider {
    override fun make(
        p: AppPreferences,
        access: ReminderAccess,
        nowMillis: Long
    ): List<ReminderEntry> {
        // Without a saved place no engine call is made and the result is empty.
        val place = p.place ?: return emptyList()
        NativeEngine.initialize(context)
        val result = NativeEngine.reminders(
            nowMillis / 1000.0,
            nativePreferences(p, access)
        )
        // Fails with IllegalStateException if the engine reports a horizon or pending-request
        // limit other than 30 days and 60 requests.
        check(
            result.getInt("horizonDays") == 30 &&
                result.getInt("pendingRequestLimit") == 60
        )
        val remindersJson = result.getJSONArray("reminders")
        check(remindersJson.length() <= 60)
        val localized = localizedContext(context, p.language)
        val reminders = (0 until remindersJson.length()).map { index ->
            val reminder = remindersJson.getJSONObject(index)
            val fire = reminder.millis("fireDate")
            val title: String
            val body: String
            if (reminder.getString("channel") == "practice") {
                val kind = reminder.getInt("kind")
                // The kind indexes the three-name list below, so anything outside 0 to 2 is
                // rejected with IllegalArgumentException.
                require(kind in 0..2)
                val name = localized.getString(
                    listOf(
                        R.string.gayatri,
                        R.string.savitri,
                        R.string.sarasvati
                    )[kind]
                )
                title = name
                val start = reminder.millis("time")
                // A fire time earlier than the practice time picks the advance wording; for
                // example firing at 05:50 for a 06:00 practice gives the before phrase, while
                // firing at 06:00 gives the at phrase.
                val phrase =
                    if (fire < start) R.string.practice_reminder_before
                    else R.string.practice_reminder_at
                body = localized.getString(
                    phrase,
                    clock(place, start),
                    window(place, p, reminder.millis("windowStart"), start),
                    window(place, p, reminder.millis("windowEnd"), start),
                    place.displayName(p.language)
                )
            } else {
                title = reminder.getString("title")
                body = reminder.getString("body") +
                    "\n" + place.displayName(p.language)
            }

            ReminderEntry(
                id = reminder.getString("id"),
                channel = reminder.getString("channel"),
                fireMillis = fire,
                expiresMillis = reminder.millis("expiresDate"),
                targetDate = reminder.getString("targetDate"),
                title = title,
                body = body,
                priority = reminder.optInt("priority")
            )
        }
        return reminders
    }
}

// Native timestamps are in seconds.
private fun JSONObject.millis(key: String): Long {
    // For example 1700000000.5 seconds becomes 1700000000500 milliseconds.
    return (getDouble(key) * 1000).roundToLong()
}

private fun clock(place: CalendarPlace, atMillis: Long): String {
    val date = Instant.ofEpochMilli(atMillis)
    return CalendarFormat.time(date, place)
}

private fun window(
    place: CalendarPlace,
    preferences: AppPreferences,
    atMillis: Long,
    referenceMillis: Long
): String {
    val date = Instant.ofEpochMilli(atMillis)
    // Both instants are compared as calendar dates in the place's zone, so a window edge at 23:40
    // for a 00:10 practice falls on the previous day and is printed with its day.
    val sameDay = date.atZone(place.zone).toLocalDate() ==
        Instant.ofEpochMilli(referenceMillis).atZone(place.zone).toLocalDate()
    return if (sameDay) clock(place, atMillis)
    else CalendarFormat.timeWithDay(date, place, preferences.language)
}
