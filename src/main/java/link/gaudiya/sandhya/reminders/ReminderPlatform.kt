/*
 * Abstracts device work for reminders: access checks, scheduling, cancelling, posting and
 * dismissing. prepare does nothing unless overridden.
 */
package link.gaudiya.sandhya.reminders

interface ReminderPlatform {
    fun access(): ReminderAccess
    fun prepare(language: String) {}
    fun schedule(entry: ReminderEntry, token: String, mode: AlarmMode)
    fun cancel(entry: ReminderEntry)
    fun maintain(enabled: Boolean)
    fun post(entry: ReminderEntry, language: String, delayed: Boolean): Boolean
    fun dismissAll()
}
