/*
 * Back action for updates: invoke delegates to sandhyaAppBack with screen, returnScreen and
 * notificationReturn exactly as they were passed in.
 */
package link.gaudiya.sandhya

import androidx.compose.runtime.MutableState

internal class UpdatesBackAction(
    private val screen: MutableState<String>,
    private val returnScreen: MutableState<String>,
    private val notificationReturn: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        sandhyaAppBack(screen, returnScreen, notificationReturn)
    }
}
