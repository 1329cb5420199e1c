/*
 * Runs the notifying update check on its own thread for the job scheduler and reports back through
 * jobFinished. A failed check asks to be rescheduled.
 */
package link.gaudiya.sandhya.updates

import android.app.job.JobParameters
import android.app.job.JobService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class UpdateCheckJob : JobService() {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var task: Future<*>? = null

    override fun onStartJob(params: JobParameters): Boolean {
        task =
            executor.submit {
                val success =
                    runCatching {
                            Updates.repository(applicationContext).checkForUpdates(
                                notify = true,
                            )
                        }
                        .isSuccess
                // After onStopJob has cancelled the task, the system has already ended the job, so
                // jobFinished is skipped.
                if (!Thread.currentThread().isInterrupted) {
                    jobFinished(params, !success)
                }
            }
        // Returning true tells the system that work goes on after this method returns.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        task?.cancel(true)
        // Returning true asks the system to reschedule the stopped job.
        return true
    }

    override fun onDestroy() {
        executor.shutdownNow()
        super.onDestroy()
    }
}
