/*
 * Settings value with read-only fields: a required language, plus an optional place,
 * current-location fields and reminder settings, all defaulted.
 */
package link.gaudiya.sandhya

import link.gaudiya.sandhya.core.CalendarPlace

data class AppPreferences(
    val language: String,
    val place: CalendarPlace? = null,
    val usesCurrentLocation: Boolean = false,
    val lastLocationCheckMillis: Long? = null,
    val locationAccuracy: Double = 0.0,
    val reminders: ReminderPreferences = ReminderPreferences()
)
