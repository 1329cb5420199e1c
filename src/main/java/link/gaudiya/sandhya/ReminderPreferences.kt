/*
 * Holds the reminder switches and converts them to and from the JSON object that PreferencesStore
 * nests under "reminders". Reminders start disabled, with allowInexact off and every other option
 * on.
 */
package link.gaudiya.sandhya

import org.json.JSONObject

data class ReminderPreferences(
    val enabled: Boolean = false,
    val before: Boolean = true,
    val atTime: Boolean = true,
    val festivals: Boolean = true,
    val previousDay: Boolean = true,
    val brahma: Boolean = true,
    val allowInexact: Boolean = false,
    val paranaStart: Boolean = true,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("enabled", enabled)
        .put("before", before)
        .put("atTime", atTime)
        .put("festivals", festivals)
        .put("previousDay", previousDay)
        .put("brahma", brahma)
        .put("allowInexact", allowInexact)
        .put("paranaStart", paranaStart)

    companion object {
        // Every key except paranaStart is required, because getBoolean throws when it is missing.
        // paranaStart falls back to true, so an object without it still parses.
        fun parse(value: JSONObject) = ReminderPreferences(
            value.getBoolean("enabled"),
            value.getBoolean("before"),
            value.getBoolean("atTime"),
            value.getBoolean("festivals"),
            value.getBoolean("previousDay"),
            value.getBoolean("brahma"),
            value.getBoolean("allowInexact"),
            value.optBoolean("paranaStart", true),
        )
    }
}
