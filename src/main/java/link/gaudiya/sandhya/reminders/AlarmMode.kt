package link.gaudiya.sandhya.reminders

/**
 * How alarms are set; stored by name in the queue file.
 */
enum class AlarmMode { NONE, EXACT, INEXACT }
