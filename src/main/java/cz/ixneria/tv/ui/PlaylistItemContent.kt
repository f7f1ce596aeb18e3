/*
 * Renders one row of a lazy list of playlist summaries: the item at the given index appears as a
 * rounded card showing its title and station count. Tapping the text area calls onOpen and the
 * trailing button calls onDelete, both with that same summary.
 */
package cz.ixneria.tv.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cz.ixneria.tv.playlist.UserPlaylistSummary

class PlaylistItemContent(
    private val items: List<UserPlaylistSummary>,
    private val onOpen: (UserPlaylistSummary) -> Unit,
    private val onDelete: (UserPlaylistSummary) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws, so the lazy list's item count
        // has to match items.size.
        val summary = items[index]
        Card(
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 12.dp, end = 0.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) makes the text column take all width left after the delete button, so
                // only this area opens the playlist and the button stays at the row's end.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickable { onOpen(summary) }
                ) {
                    Text(summary.title, fontWeight = FontWeight.SemiBold)
                    // For a stationCount of 5 the label reads "5 stanic".
                    Text(
                        text = "${summary.stationCount} stanic",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                IconButton(onClick = { onDelete(summary) }) {
                    // The button's content is a composable held outside this class.
                    ComposableSingletons_IxneriaTvAppKt.deletePlaylistIcon()
                }
            }
        }
    }
}
