/*
 * Models one local notification and round-trips it through JSON. json writes every field, and
 * parse reads them back. parse throws JSONException on a missing key and IllegalArgumentException
 * when a value fails a check.
 */
package link.gaudiya.sandhya.reminders

import java.time.LocalDate
import org.json.JSONObject

/** An opaque local notification with its own fire time and expiry. */
data class ReminderEntry(
    val id: String,
    val channel: String,
    val fireMillis: Long,
    val expiresMillis: Long,
    val targetDate: String?,
    val title: String,
    val body: String,
    val priority: Int = 0
) {
    /**
     * A null targetDate is written as JSONObject.NULL so that the isNull test in parse turns it
     * back into null.
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("channel", channel).put("fireMillis", fireMillis)
        .put("expiresMillis", expiresMillis).put("targetDate", targetDate ?: JSONObject.NULL)
        .put("title", title).put("body", body).put("priority", priority)

    companion object {
        fun parse(value: JSONObject): ReminderEntry {
            val entry = ReminderEntry(
                id = value.getString("id"),
                channel = value.getString("channel"),
                fireMillis = value.getLong("fireMillis"),
                expiresMillis = value.getLong("expiresMillis"),
                targetDate = if (value.isNull("targetDate")) null else value.getString("targetDate"),
                title = value.getString("title"),
                body = value.getString("body"),
                priority = value.optInt("priority", 0)
            )
            // Only entries read from JSON are validated; the constructor and copy check nothing.
            require(entry.id.length in 1..256)
            require(entry.channel in listOf("practice", "festival", "renewal"))
            // Expiry must be strictly later, so fireMillis 1000 with expiresMillis 1000 is
            // rejected.
            require(entry.expiresMillis > entry.fireMillis)
            // Any text that LocalDate.parse cannot read as an ISO local date fails the check.
            entry.targetDate?.let { require(runCatching { LocalDate.parse(it) }.isSuccess) }
            require(entry.title.length <= 512 && entry.body.length <= 32768)
            // JSON without a priority key parses as 0 and passes.
            require(entry.priority in 0..1)
            return entry
        }
    }
}
