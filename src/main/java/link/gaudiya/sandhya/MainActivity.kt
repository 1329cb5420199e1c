/*
 * Hosts the Compose app and routes intent extras into two view models: SandhyaModel gets the
 * notification date and debug reference, and UpdateModel gets the update-screen request. onCreate
 * applies the extras before setContent, so the first frame already sees them. onNewIntent repeats
 * this routing when the activity is reused.
 */
package link.gaudiya.sandhya

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import link.gaudiya.sandhya.updates.UpdateModel

class MainActivity : ComponentActivity() {
    private val updates: UpdateModel by viewModels()
    private val model: SandhyaModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model.setDebugReference(intent.getStringExtra("testingReferenceInstant"))
        // The date is skipped once notificationOpenCount is nonzero. View models outlive a
        // configuration change, so this check sees the count kept from before the activity was
        // recreated.
        if (model.notificationOpenCount == 0) {
            model.openNotificationDate(intent.getStringExtra("notificationDate"))
        }
        enableEdgeToEdge(SystemBarStyle.dark(android.graphics.Color.TRANSPARENT), SystemBarStyle.dark(android.graphics.Color.TRANSPARENT))
        if (intent.getBooleanExtra("openUpdates", false)) updates.openFromNotification()
        setContent { SandhyaApp(model, updates) }
    }

    override fun onResume() { super.onResume(); model.onForeground(); updates.onForeground() }
    /**
     * Notifies the models in the reverse order of onResume, and does so before super.onPause.
     */
    override fun onPause() { updates.onBackground(); model.onBackground(); super.onPause() }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so a later recreation reads this intent's extras in
        // onCreate.
        setIntent(intent)
        model.openNotificationDate(intent.getStringExtra("notificationDate"))
        if (intent.getBooleanExtra("openUpdates", false)) updates.openFromNotification()
    }
}
