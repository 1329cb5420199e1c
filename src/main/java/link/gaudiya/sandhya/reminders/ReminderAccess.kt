/*
 * Holds two required flags and three channel flags that default to true when not given.
 */
package link.gaudiya.sandhya.reminders

data class ReminderAccess(
    val notifications: Boolean,
    val exact: Boolean,
    val practice: Boolean = true,
    val festival: Boolean = true,
    val renewal: Boolean = true
)
