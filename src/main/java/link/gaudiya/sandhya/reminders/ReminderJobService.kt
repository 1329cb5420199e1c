/*
 * Runs a reminder refresh on the shared executor when a scheduled job starts. Returning true makes
 * the system wait for jobFinished, which asks for a reschedule when the refresh goes badly.
 */
package link.gaudiya.sandhya.reminders

import android.app.job.JobParameters
import android.app.job.JobService

class ReminderJobService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        Reminders.executor.execute {
            // Rescheduled when the refresh fails, schedules nothing or throws.
            val reschedule = runCatching {
                Reminders.coordinator(this).refresh().code in listOf(
                    "failed", "not_scheduled"
                )
            }.getOrDefault(true)
            jobFinished(params, reschedule)
        }
        return true
    }

    /**
     * Returning true asks the system to retry the stopped job.
     */
    override fun onStopJob(params: JobParameters) = true

    companion object {
        const val REFRESH_ID = 5100
        const val PERIODIC_ID = 5101
    }
}
