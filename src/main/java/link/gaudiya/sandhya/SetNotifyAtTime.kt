package link.gaudiya.sandhya

/**
 * Stores the current reminder preferences with only the third flag changed to [enabled].
 */
internal suspend fun setNotifyAtTime(model: SandhyaModel, enabled: Boolean) {
    // Copying the model's current reminders keeps every other flag exactly as already stored.
    val preferences = model.preferences.reminders.copy(
        atTime = enabled
    )

    model.chooseReminderPreferences(preferences)
}
