package cz.ixneria.tv.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.ixneria.tv.playback.PlayerActivity
import cz.ixneria.tv.playlist.ImportedStation
import cz.ixneria.tv.playlist.PublicStreamUrlPolicy
import cz.ixneria.tv.playlist.StationStreamType
import cz.ixneria.tv.playlist.selectPlaylistStation

@Composable
private fun StationList(modifier: Modifier, stations: List<ImportedStation>, onStationClick: (ImportedStation) -> Unit) {
    var searchText by remember { mutableStateOf("") }
    var selectedFilter by remember { mutableStateOf<String?>(null) }
    val filterNames = stations
        .mapNotNull { station ->
            when {
                // Every audio station shares the single "Rádio" chip, whatever its group.
                station.streamType == StationStreamType.AUDIO -> "Rádio"
                station.groupId == "primary" -> null
                station.groupId.isBlank() -> null
                  else -> station.groupId
            }
        }
      .distinct()
        .sorted()
    // Keyed on the station list, the filter and the query, so the list is recomputed only when one
    // of them changes.
    val filtered = remember(stations, selectedFilter, searchText) {
        stations
            .filter { station ->
                if (station.streamType == StationStreamType.AUDIO) {
                    true
                } else {
                    // Audio stations pass any group filter. Stations in the "primary" group or
                    // with a blank group get no chip, so they pass only when no filter is
                    // selected.
                    selectedFilter in listOf(null, station.groupId)
                }
            }
            .filter { station ->
                val query = searchText.trim().lowercase()
                // A blank or whitespace-only query matches every station. Otherwise the match is a
                // case-insensitive substring of the name or the id.
                query.isEmpty() ||
                    station.name.lowercase().contains(query) ||
                    station.id.lowercase().contains(query)
            }
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            // This shows the size of the whole list, not of the filtered result.
            Text("${stations.size} stanic", style = MaterialTheme.typography.bodyMedium)
            OutlinedTextField(
                value = searchText,
                onValueChange = { value -> searchText = value },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Hledat stanici") },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                FilterChip(
                    selected = selectedFilter == null,
                    onClick = { selectedFilter = null },
                    label = { Text("Vše") },
                )
                filterNames.forEach { groupId ->
                    // Tapping the active group again clears the filter.
                    FilterChip(
                        selected = selectedFilter == groupId,
                        onClick = { selectedFilter = if (selectedFilter == groupId) null else groupId },
                        label = { Text(groupId) },
                    )
                }
            }
        }
        // Station ids serve as item keys, so they must be unique within the list. LazyColumn
        // rejects duplicate keys.
        items(
            items = filtered,
            key = { it.id },
        ) { station ->
            StationCard(station, onStationClick)
        }
        // The header item stays visible, so the search field and chips remain usable when nothing
        // matches.
        if (filtered.isEmpty()) {
            item {
                EmptyState("Neobsahuje žádnou importovatelnou stanici.")
            }
        }
    }
}

private fun openStation(
    context: Context,
    station: ImportedStation,
) {
    // The station's URL is checked before anything launches. A rejected URL only shows a toast and
    // opens no player.
    if (!PublicStreamUrlPolicy.isStructurallyAllowed(station.url)) {
        toast(context, "Adresa streamu není povolena.")
        return
    }

    val selection = selectPlaylistStation(station)
    // The media type is sent twice: as a MIME string and as its enum name.
    context.startActivity(
        Intent(context, PlayerActivity::class.java)
            .putExtra("imported_stream_url", selection.url)
            .putExtra("imported_stream_name", selection.name)
            .putExtra("imported_stream_mime", selection.mediaType.mimeType)
            .putExtra("imported_stream_type", selection.mediaType.name),
    )
}

private fun toast(
    context: Context,
    message: String,
) {
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}
