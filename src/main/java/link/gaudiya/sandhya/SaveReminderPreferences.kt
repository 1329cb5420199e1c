/*
 * Persists the given preferences object as it is through the store.
 */
package link.gaudiya.sandhya

internal fun SandhyaModel.saveReminderPreferences(next: AppPreferences) = store.save(next)
