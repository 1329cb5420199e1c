/*
 * Builds, without running it, the content for a search result in a column: its name, then its
 * coordinates as latitude, longitude in muted small text.
 */
package link.gaudiya.sandhya

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import link.gaudiya.sandhya.location.FoundPlace

internal fun FoundPlaceText(
    found: FoundPlace,
): @Composable ColumnScope.() -> Unit = {
    Text(found.name)
    Text(
        text = "${found.latitude}, ${found.longitude}",
        color = Muted,
        style = MaterialTheme.typography.bodySmall
    )
}
