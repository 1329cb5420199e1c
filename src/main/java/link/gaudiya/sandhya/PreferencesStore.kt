/*
 * Stores AppPreferences as one JSON string under a single SharedPreferences key. It always writes
 * schema version 3 and reads versions 1 to 3. load returns defaults, with only the device-derived
 * language set, when nothing is stored or any field is missing, malformed or out of range. save
 * checks the same range rules and throws instead of writing values that break them.
 */
package link.gaudiya.sandhya

import android.content.Context
import android.content.SharedPreferences
import link.gaudiya.sandhya.core.CalendarPlace
import org.json.JSONObject

class PreferencesStore(context: Context) {
    private val storage: SharedPreferences =
        context.getSharedPreferences("sandhya.preferences", Context.MODE_PRIVATE)
    /**
     * Only a Russian first device locale gives "ru"; every other language falls back to "en".
     */
    private val defaultLanguage =
        if (context.resources.configuration.locales.get(0).language == "ru") "ru" else "en"

    fun load(): AppPreferences {
        val raw = storage.getString("preferences", null) ?: return AppPreferences(defaultLanguage)
        // Any failed require or JSON exception inside runCatching discards the whole stored value
        // and returns defaults, never a partial result.
        return runCatching {
            val json = JSONObject(raw)
            val version = json.getInt("schemaVersion")
            require(version in 1..3)
            val language = json.getString("language")
            require(language in listOf("ru", "en"))
            val place = json.optJSONObject("place")?.let { CalendarPlace.parse(it) }
            require(place == null || place.isValid)
            // Version 1 data lacks the location fields, so it reads as not using location, with no
            // check time and accuracy 0.
            val usesLocation = version >= 2 && json.optBoolean("usesCurrentLocation", false)
            val lastCheck = if (version >= 2 && !json.isNull("lastLocationCheckMillis"))
                json.getLong("lastLocationCheckMillis") else null
            val accuracy = if (version >= 2) json.optDouble("locationAccuracy", 0.0) else 0.0
            // Using the current location requires a stored place.
            require(!usesLocation || place != null)
            require(lastCheck == null || lastCheck >= 0)
            require(accuracy.isFinite() && accuracy in 0.0..25_000.0)
            // Only version 3 carries reminders, and a missing "reminders" object there fails the
            // whole load.
            val reminders = if (version == 3) {
                ReminderPreferences.parse(json.getJSONObject("reminders"))
            } else {
                ReminderPreferences()
            }
            AppPreferences(language, place, usesLocation, lastCheck, accuracy, reminders)
        }.getOrDefault(AppPreferences(defaultLanguage))
    }

    /**
     * Throws IllegalArgumentException before touching storage if a rule fails, and
     * IllegalStateException if commit reports a failed write.
     */
    fun save(preferences: AppPreferences) {
        require(preferences.language in listOf("ru", "en"))
        require(preferences.place == null || preferences.place.isValid)
        require(!preferences.usesCurrentLocation || preferences.place != null)
        require(preferences.locationAccuracy.isFinite() &&
            preferences.locationAccuracy in 0.0..25_000.0)
        require(preferences.lastLocationCheckMillis == null ||
            preferences.lastLocationCheckMillis >= 0)
        val json = JSONObject()
            .put("schemaVersion", 3)
            .put("language", preferences.language)
            .put("place", preferences.place?.toJson() ?: JSONObject.NULL)
            .put("usesCurrentLocation", preferences.usesCurrentLocation)
            .put(
                "lastLocationCheckMillis",
                preferences.lastLocationCheckMillis ?: JSONObject.NULL,
            )
            .put("locationAccuracy", preferences.locationAccuracy)
            .put("reminders", preferences.reminders.toJson())
        // commit writes synchronously, so the calling thread waits for the disk write.
        check(storage.edit().putString("preferences", json.toString()).commit()) {
            "preferences_write_failed"
        }
    }
}
