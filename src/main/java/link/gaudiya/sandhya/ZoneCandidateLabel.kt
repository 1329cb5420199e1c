/*
 * Builds row content, such as a button's label, that shows the candidate string as plain text.
 */
package link.gaudiya.sandhya

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun ZoneCandidateLabel(
    candidate: String,
): @Composable RowScope.() -> Unit = {
    Text(candidate)
}
