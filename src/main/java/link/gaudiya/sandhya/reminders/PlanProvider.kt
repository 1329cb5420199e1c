/*
 * Contract for anything that turns preferences, access flags and the current time into reminder
 * entries.
 */
package link.gaudiya.sandhya.reminders

import link.gaudiya.sandhya.AppPreferences

interface PlanProvider {
    fun make(
        p: AppPreferences,
        access: ReminderAccess,
        nowMillis: Long
    ): List<ReminderEntry>
}
