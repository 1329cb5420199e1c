/*
 * Shows the pair at index as a button labeled with its first string.
 */
package link.gaudiya.sandhya

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.SourceItemContent(
    index: Int,
    items: List<Pair<String, String>>,
    selected: MutableState<String>,
) {
    val (name, _) = items[index]
    // Tapping writes the name into selected, so every reader of that shared state sees the choice.
    TextButton(onClick = { selected.value = name }) {
        Text(text = name)
    }
}
