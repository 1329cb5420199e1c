/*
 * Click handler that stores its candidate string as the current zone state value.
 */
package link.gaudiya.sandhya

import androidx.compose.runtime.MutableState

internal class ZoneCandidateClick(
    private val candidate: String,
    private val zone: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        zone.value = candidate
    }
}
