/*
 * Renders the string at index in a list as small body text in the Muted color.
 */
package link.gaudiya.sandhya

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.ParagraphItemContent(
    index: Int,
    items: List<String>,
) {
    // An index outside items makes the list lookup throw before anything is drawn.
    Text(
        text = items[index],
        color = Muted,
        style = MaterialTheme.typography.bodySmall,
    )
}
