/*
 * Immutable snapshot of scheduled reminder state. The defaults describe an empty, off queue with
 * no token or entries.
 */
package link.gaudiya.sandhya.reminders

data class ReminderQueue(
    val token: String = "",
    val fingerprint: String = "",
    val phase: String = "off",
    val mode: AlarmMode = AlarmMode.NONE,
    val createdAt: Long = 0,
    val until: Long? = null,
    val entries: List<ReminderEntry> = emptyList(),
    val delivered: Map<String, Long> = emptyMap()
)
