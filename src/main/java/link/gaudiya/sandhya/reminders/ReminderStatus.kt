/*
 * Read-only summary of reminder state. The defaults describe reminders that are off, with nothing
 * pending or allowed.
 */
package link.gaudiya.sandhya.reminders

data class ReminderStatus(
    val code: String = "off",
    val mode: AlarmMode = AlarmMode.NONE,
    val until: Long? = null,
    val pending: Int = 0,
    val blockedPractice: Boolean = false,
    val blockedFestival: Boolean = false,
    val notificationsAllowed: Boolean = false,
    val exactAllowed: Boolean = false
)
