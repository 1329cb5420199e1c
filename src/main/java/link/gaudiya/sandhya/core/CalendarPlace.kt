package link.gaudiya.sandhya.core

import java.time.ZoneId
import org.json.JSONObject

/** Finite coordinates in range, as places, search results and fixes require. */
internal fun validCoordinates(latitude: Double, longitude: Double) =
    latitude.isFinite() && latitude in -90.0..90.0 && longitude.isFinite() && longitude in -180.0..180.0

/** A non-blank name of at most 256 characters. */
internal fun validPlaceName(name: String) = name.isNotBlank() && name.length <= 256

/**
 * A place the calendar is computed for. Offline cities also carry their names in both languages.
 */
data class CalendarPlace(
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val timeZoneID: String,
    val names: LocalizedText? = null,
) {
    val zone: ZoneId get() = ZoneId.of(timeZoneID)

    // Finite coordinates in range, a non-blank name of at most 256 characters and a zone ZoneId
    // accepts.
    val isValid: Boolean
        get() = validCoordinates(latitude, longitude) && validPlaceName(name) &&
            runCatching { ZoneId.of(timeZoneID) }.isSuccess

    fun displayName(language: String): String = names?.text(language) ?: name

    fun toJson(): JSONObject = JSONObject()
        .put("name", name)
        .put("latitude", latitude)
        .put("longitude", longitude)
        .put("timeZoneID", timeZoneID)
        .apply { names?.let { put("names", it.toJson()) } }

    companion object {
        fun parse(json: JSONObject) = CalendarPlace(
            json.getString("name"),
            json.getDouble("latitude"),
            json.getDouble("longitude"),
            json.getString("timeZoneID"),
            json.optJSONObject("names")?.let { LocalizedText.parse(it) },
        )
    }
}
