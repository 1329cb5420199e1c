/*
 * Builds column content summarising a calendar place: its name in the given language in medium
 * title style, then its time zone ID in muted small text.
 */
package link.gaudiya.sandhya

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import link.gaudiya.sandhya.core.CalendarPlace

internal fun PlaceSummaryText(
    place: CalendarPlace,
    language: String,
): @Composable ColumnScope.() -> Unit = {
    Text(
        text = place.displayName(language),
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        text = place.timeZoneID,
        color = Muted,
        style = MaterialTheme.typography.bodySmall,
    )
}
