/*
 * Lazily builds one ReminderCoordinator for the process and hands out that same instance on every
 * later call. It wires in preferences, a queue file under filesDir, the platform and plan
 * provider, the catalog hash read from the bundled native-content.json asset, and a renewal
 * function that returns a localized title and body pair.
 */
package link.gaudiya.sandhya.reminders

import android.content.Context
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import link.gaudiya.sandhya.PreferencesStore
import link.gaudiya.sandhya.R
import org.json.JSONObject

object Reminders {
    /**
     * A single worker thread, so tasks submitted here run one at a time in submission order.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var instance: ReminderCoordinator? = null

    /**
     * Synchronized so that two threads making the first call at once cannot build two
     * coordinators; after the first call, the context argument is ignored.
     */
    @Synchronized
    fun coordinator(context: Context): ReminderCoordinator {
        instance?.let { return it }
        // The application context is used so the cached coordinator does not hold on to the
        // caller's activity or service.
        val application = context.applicationContext
        val created =
            ReminderCoordinator(
                preferences = PreferencesStore(application)::load,
                queueStore = QueueStore(File(application.filesDir, "reminders/queue.json")),
                platform = AndroidReminderPlatform(application),
                provider = NativePlanProvider(application),
                catalog =
                    JSONObject(
                        application.assets.open("native-content.json").bufferedReader().use { it.readText() },
                    ).getString("catalogSHA256"),
                renewal = { language ->
                    val localized = localizedContext(application, language)
                    localized.getString(R.string.renew_reminders_title) to
                        localized.getString(R.string.renew_reminders_body)
                },
            )
        // The instance is cached only after construction succeeds, so a failed asset read or JSON
        // parse leaves it null and the next call tries again.
        instance = created
        return created
    }
}
