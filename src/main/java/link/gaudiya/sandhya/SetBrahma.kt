package link.gaudiya.sandhya

/**
 * Stores the current reminder preferences with only the sixth flag changed to [enabled].
 */
internal suspend fun setBrahma(model: SandhyaModel, enabled: Boolean) {
    // Copying the model's current reminders keeps every other flag exactly as already stored.
    val preferences = model.preferences.reminders.copy(
        brahma = enabled
    )

    model.chooseReminderPreferences(preferences)
}
