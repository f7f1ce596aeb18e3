package cz.ixneria.tv.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cz.ixneria.tv.playlist.ImportedStation
import cz.ixneria.tv.playlist.UserPlaylistSummary
import cz.ixneria.tv.playlist.filterPlaylistStations

/**
 * This adds the header and cards to the caller's lazy list, so they scroll together.
 */
private fun LazyListScope.playlistDirectoryContent(
    playlists: List<UserPlaylistSummary>,
    onCreate: () -> Unit,
    onOpen: (UserPlaylistSummary) -> Unit,
    onDelete: (UserPlaylistSummary) -> Unit,
) {
    item {
        Text("Moje playlisty", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Button(onClick = onCreate, modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
            Text("Vytvořit novou playlist")
        }
    }
    // Keying by id keeps each card's item state with its playlist when one is deleted. Ids must be
    // unique, or LazyColumn fails at runtime.
    items(playlists, key = { it.id }) { playlist ->
        Card(modifier = Modifier.fillMaxWidth().clickable { onOpen(playlist) }) {
            Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(playlist.name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("${playlist.stationCount} stanic", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Button(onClick = { onDelete(playlist) }) { Text("Smazat") }
            }
        }
    }
}

@Composable
private fun StationList(
    modifier: Modifier,
    stations: List<ImportedStation>,
    onSelect: (ImportedStation) -> Unit,
) {
    // rememberSaveable keeps the query and the chosen group across activity recreation. They start
    // as an empty query and no selected group.
    var query by rememberSaveable { mutableStateOf("") }
    var selectedGroup by rememberSaveable { mutableStateOf<String?>(null) }
    // Null and blank group titles all fall under "Bez kategorie" before deduplication. Sorting is
    // case-sensitive string order, so titles "News", null, " " and "Film" give ["Bez kategorie",
    // "Film", "News"].
    val groups = stations.map { it.groupTitle.orEmpty().ifBlank { "Bez kategorie" } }.distinct().sorted()
    // The filter is rerun on every recomposition, so each change to the query or group updates the
    // list at once.
    val filteredStations = filterPlaylistStations(stations, query, selectedGroup)
    val listContent: LazyListScope.() -> Unit = {
        stationListContent(
            filteredStations = filteredStations,
            stations = stations,
            query = query,
            selectedGroup = selectedGroup,
            groups = groups,
            onQueryChange = { query = it },
            onSelectedGroupChange = { selectedGroup = it },
            onSelect = onSelect,
        )
    }
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        content = listContent,
    )
}
