/*
 * Produces the per-index item content for a lazy list of time zone candidates: each item is a
 * full-width text button showing the candidate, and clicking it writes that candidate into the
 * shared zone state.
 */
package link.gaudiya.sandhya

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

fun PlaceItemContent(
    items: List<String>,
    zone: MutableState<String>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val candidate = items[index]
    // Picking a candidate makes it the selected time zone.
    val onClick = remember(zone, candidate) { ZoneCandidateClick(candidate, zone) }
    TextButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        content = ZoneCandidateLabel(candidate),
    )
}
