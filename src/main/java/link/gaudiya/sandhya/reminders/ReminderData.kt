/*
 * Helpers shared by reminder code: a locale-specific Context, the JSON preferences sent to
 * NativeEngine, a SHA-256 fingerprint of those settings, and a formatter for the scheduled-until
 * time.
 */
package link.gaudiya.sandhya.reminders

import android.content.Context
import android.content.res.Configuration
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import link.gaudiya.sandhya.AppPreferences
import org.json.JSONObject

fun localizedContext(context: Context, language: String): Context {
    val configuration = Configuration(context.resources.configuration)
    configuration.setLocale(Locale.forLanguageTag(language))
    // The copy leaves the original configuration untouched, so only lookups through the returned
    // context use the chosen language.
    return context.createConfigurationContext(configuration)
}

fun nativePreferences(
    p: AppPreferences,
    access: ReminderAccess? = null
): JSONObject {
    // With access null every preference passes as stored; otherwise practice gates both practice
    // flags and festival gates festivalNotifications, while the three festival timing flags are
    // never gated.
    return JSONObject()
        .put("language", p.language)
        .put("place", p.place?.toJson())
        .put("locationConfirmed", p.place != null)
        .put("notifications", p.reminders.enabled)
        .put(
            "notifyBefore",
            p.reminders.before && (access == null || access.practice)
        )
        .put(
            "notifyAtTime",
            p.reminders.atTime && (access == null || access.practice)
        )
        .put(
            "festivalNotifications",
            p.reminders.festivals && (access == null || access.festival)
        )
        .put("notifyFestivalPreviousDay", p.reminders.previousDay)
        .put("notifyFestivalBrahmaMuhurta", p.reminders.brahma)
        .put("notifyFestivalParanaStart", p.reminders.paranaStart)
}

/**
 * Built without access, so the hash changes only with stored preferences, allowInexact, the
 * catalog text or the version number.
 */
fun reminderFingerprint(p: AppPreferences, catalog: String): String {
    // Key order is part of the hashed text.
    val payload = JSONObject()
        .put("settings", nativePreferences(p))
        .put("allowInexact", p.reminders.allowInexact)
        .put("catalog", catalog)
        .put("version", 9)
    // Each digest byte becomes two lowercase hex digits, giving 64 characters.
    return MessageDigest.getInstance("SHA-256")
        .digest(payload.toString().toByteArray())
        .joinToString("") { "%02x".format(it) }
}

fun scheduledThrough(until: Long, zone: ZoneId, language: String): String {
    // Formats in the given zone with a 24-hour clock and month abbreviations in the given
    // language.
    val value = Instant.ofEpochMilli(until).atZone(zone)
    return value.format(
        DateTimeFormatter.ofPattern(
            "d MMM yyyy HH:mm",
            Locale.forLanguageTag(language)
        )
    )
}
