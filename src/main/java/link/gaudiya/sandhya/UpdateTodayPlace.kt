package link.gaudiya.sandhya

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun SandhyaModel.updateTodayPlace() {
    // A fix arriving while a save runs is dropped, not queued.
    if (saving) return
    saving = true
    try {
        val updated = preferences.copy(
            lastLocationCheckMillis = now.toEpochMilli(),
        )
        // NonCancellable lets the write finish, and the model take it, even if the caller is
        // cancelled.
        withContext(NonCancellable) {
            withContext(Dispatchers.IO) { store.save(updated) }
            preferences = updated
        }
    } catch (_: Exception) {
        // Keep the old preferences when storage fails.
        saveError = "preferences_write_failed"
    } finally {
        saving = false
    }
}
