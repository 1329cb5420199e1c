package link.gaudiya.sandhya

/**
 * Stores the current reminder preferences with only the seventh flag changed to [enabled].
 */
internal suspend fun setAllowInexact(model: SandhyaModel, enabled: Boolean) {
    // Copying the model's current reminders keeps every other flag exactly as already stored.
    val preferences = model.preferences.reminders.copy(
        allowInexact = enabled
    )

    model.chooseReminderPreferences(preferences)
}
