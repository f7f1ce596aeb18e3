package cz.ixneria.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cz.ixneria.tv.playlist.UserPlaylistSummary

// Shows an empty-state prompt when there are no playlists, otherwise the list of playlists.
@Composable
private fun PlaylistDirectory(
    modifier: Modifier,
    items: List<UserPlaylistSummary>,
    onImport: () -> Unit,
    onOpen: (UserPlaylistSummary) -> Unit,
    onDelete: (UserPlaylistSummary) -> Unit,
) {
    if (items.isEmpty()) {
        Box(modifier.fillMaxSize().padding(28.dp), Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.PlaylistAdd, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(72.dp))
                Text("Zatím žádný playlist", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text("Importuj soubor M3U a přehraj své stanice.", modifier = Modifier.padding(8.dp))
                Button(onImport) { Text("Importovat M3U") }
            }
        }
    } else LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The import button stays as the first list item, so importing is still possible once
        // playlists exist.
        item { Button(onImport) { Text("Importovat M3U") } }
        // Each row also deletes its playlist when the Menu key is released while focus is in the
        // row. Only KeyUp is handled, so one press fires once. Other keys return false and pass
        // on.
        items(items) { item ->
            ListItem(
                headlineContent = { Text(item.name) },
                supportingContent = { Text("${item.channelCount} stanic · ${formatBytes(item.sizeBytes)}") },
                trailingContent = {
                    Row {
                        IconButton(onClick = { onDelete(item) }) { Icon(Icons.Default.Delete, contentDescription = null) }
                        IconButton(onClick = { onOpen(item) }) { Icon(Icons.Default.PlayArrow, contentDescription = null) }
                    }
                },
                modifier = Modifier.fillMaxWidth().onKeyEvent { event -> if (event.type == KeyEventType.KeyUp && event.key == Key.Menu) { onDelete(item); true } else false },
            )
        }
    }
}

/**
 * Values below 1,024, including negative ones, are printed as raw bytes.
 */
private fun formatBytes(value: Long): String = when {
    // Units step by 1,024. For example, 1,572,864 bytes shows as 1.5 MB, and 1,500 bytes (1.46 KB)
    // shows as 1 KB. String.format uses the default locale, so the decimal mark can be a comma.
    value >= 1_048_576 -> String.format("%.1f MB", value / 1_048_576f)
    value >= 1_024 -> String.format("%.0f KB", value / 1_024f)
    else -> "$value B"
}
