package link.gaudiya.sandhya

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import kotlinx.coroutines.CoroutineScope

/**
 * Function reference to the notification screen's enable handler, taking the new enabled state.
 */
internal class EnableReference(
    private val scope: CoroutineScope,
    private val context: Context,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val model:SandhyaModel
)  : (Boolean) -> Unit {
    /**
     * Wrapping the call as a class lets callers pass it anywhere a (Boolean) -> Unit handler is
     * expected.
     */
    override fun invoke(enabled: Boolean) {
        enableNotifications(scope, context, permission, model, enabled)
    }
}
