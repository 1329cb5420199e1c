/*
 * Refreshes reminder status on the IO dispatcher, publishing the result or a failed status only
 * while the generation still matches.
 */
package link.gaudiya.sandhya

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import link.gaudiya.sandhya.reminders.ReminderStatus

// Results of a refresh that has since been superseded are dropped.
internal suspend fun SandhyaModel.refreshRemindersCoroutine(generation: Int) {
    try {
        val status = withContext(Dispatchers.IO) { refreshStatus() }
        if (generation == reminderGeneration) reminderStatus = status
    } catch (e: CancellationException) {
        // Rethrown so cancellation never becomes a failed status.
        throw e
    } catch (e: Exception) {
        if (generation == reminderGeneration) {
            reminderStatus =
                ReminderStatus("failed")
        }
    } finally {
        // A stale refresh leaves a newer one's flag set.
        if (generation == reminderGeneration) refreshingReminders = false
    }
}
