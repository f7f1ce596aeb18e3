/*
 * Builds the Compose screens for settings and the station list, and starts playback of a chosen
 * station. SettingsScreen holds no state of its own: it draws the given quality, theme flag and
 * OtaUiState and reports every choice through its callbacks, so the caller must update state for
 * the screen to change. stationListContent fills a lazy list from lists the caller has already
 * filtered, and StationCard passes a tap to onSelect. openStation checks the stream URL against
 * PublicStreamUrlPolicy, then resolves the station with selectPlaylistStation and starts
 * PlayerActivity with four string extras.
 */
package cz.ixneria.tv.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cz.ixneria.tv.ota.OtaUiState
import cz.ixneria.tv.playback.PlayerActivity
import cz.ixneria.tv.playback.VideoQuality
import cz.ixneria.tv.playlist.ImportedStation
import cz.ixneria.tv.playlist.PublicStreamUrlPolicy
import cz.ixneria.tv.playlist.selectPlaylistStation

// Settings screen: lays out the quality choices, the dark theme switch and the app update
// section, and opens an update dialog when an update is available.
@Composable
internal fun SettingsScreen(
    modifier: Modifier,
    quality: VideoQuality,
    dark: Boolean,
    onQuality: (VideoQuality) -> Unit,
    onDark: (Boolean) -> Unit,
    otaState: OtaUiState,
    onCheckUpdates: () -> Unit,
    onDownloadUpdate: () -> Unit,
    onCancelDownload: () -> Unit,
    onCancelAvailable: () -> Unit,
    onInstallUpdate: () -> Unit,
    onRetryUpdate: () -> Unit,
) {
    // verticalScroll is applied before padding, so the 20 dp inset scrolls along with the content.
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Nastavení", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("Předvolená kvalita videa", style = MaterialTheme.typography.titleMedium)
        // One card per VideoQuality entry, in declaration order; the card equal to quality gets a
        // primary tint at 0.18 alpha and a check mark, and tapping any card, the selected one
        // included, calls onQuality.
        VideoQuality.entries.forEach { entry ->
            Card(
                onClick = { onQuality(entry) },
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (quality == entry) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f) else MaterialTheme.colorScheme.surface
                )
            ) {
                Row(Modifier.fillMaxWidth().padding(15.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) takes the remaining row width, which keeps the check mark at the
                    // right edge.
                    Text(entry.title, modifier = Modifier.weight(1f))
                    if (quality == entry) Text("✓")
                }
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("Tmavý vzhled", modifier = Modifier.weight(1f))
            // The switch shows whatever dark holds and only reports the new value, so it moves
            // only after the caller updates dark.
            Switch(checked = dark, onCheckedChange = onDark)
        }
        Text(
            "Kvalita se použije jen pro varianty, které stream nabízí. Playlisty zůstávají uložené v tomto zařízení.",
            style = MaterialTheme.typography.bodySmall,
        )
        HorizontalDivider(Modifier.padding(vertical = 4.dp))
        Text("Aktualizace aplikace", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text("Verze 0.5.1 (17)", style = MaterialTheme.typography.bodyMedium)
        // The update actions go to OtaUpdatePanel; onCancelAvailable is not passed here and is
        // used only by the dialog below.
        OtaUpdatePanel(
            state = otaState,
            onCheck = onCheckUpdates,
            onDownload = onDownloadUpdate,
            onCancelDownload = onCancelDownload,
            onInstall = onInstallUpdate,
            onRetry = onRetryUpdate,
        )
    }
    // The dialog sits outside the Column, so it is not part of the scrolled layout; it shows while
    // otaState is Available, and dismissing it by tapping outside or going back calls
    // onCancelAvailable, the same as the later button.
    if (otaState is OtaUiState.Available) {
        AlertDialog(
            onDismissRequest = onCancelAvailable,
            confirmButton = { Button(onDownloadUpdate) { Text("Stáhnout") } },
            dismissButton = { TextButton(onCancelAvailable) { Text("Později") } },
            title = { Text("Dostupná aktualizace") },
            text = { Text("Verze ${otaState.update.versionName} je připravena ke stažení. Velikost: ${formatBytes(otaState.update.fields.apkSize)}.") },
        )
    }
}

/**
 * The rows of StationList: a header with the station count, the search field and the group chips,
 * then one card per matching station.
 */
internal fun LazyListScope.stationListContent(
    filteredStations: List<ImportedStation>,
    stations: List<ImportedStation>,
    query: String,
    selectedGroup: String?,
    groups: List<String>,
    onQueryChange: (String) -> Unit,
    onSelectedGroupChange: (String?) -> Unit,
    onSelect: (ImportedStation) -> Unit,
) {
        // The header, search field and chips share one lazy item, so they scroll away together
        // with the list.
        item {
            // The count uses the full stations list, not filteredStations, so it stays the same
            // while searching or filtering by group.
            Text("${stations.size} stanic", style = MaterialTheme.typography.bodyMedium)
            OutlinedTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.fillMaxWidth(),
                label = ComposableSingletons_IxneriaTvAppKt.searchStationLabel,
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
                // This chip is selected exactly when no group is chosen, and clicking it always
                // clears the group filter.
                FilterChip(
                    selected = selectedGroup == null,
                    onClick = { onSelectedGroupChange(null) },
                    label = ComposableSingletons_IxneriaTvAppKt.allGroupsLabel,
                )
                groups.forEach { groupId ->
                    // Tapping the active group again clears the filter.
                    FilterChip(
                        selected = selectedGroup == groupId,
                        onClick = { onSelectedGroupChange(if (selectedGroup == groupId) null else groupId) },
                        label = { Text(groupId) },
                    )
                }
            }
        }
        // Station ids are used as item keys, so they must be unique within filteredStations, since
        // lazy lists reject duplicate keys.
        items(
            items = filteredStations,
            key = { it.id },
        ) { station ->
            StationCard(station, onSelect)
        }
        // The empty-state row is added only when nothing matches; the header item stays above it.
        if (filteredStations.isEmpty()) {
            item(content = ComposableSingletons_IxneriaTvAppKt.noMatchingStation)
        }
}

@Composable
private fun StationCard(station: ImportedStation, onSelect: (ImportedStation) -> Unit) {
    // The whole card is the click target; its onClick is a StationSelectAction built from onSelect
    // and this station.
    Card(onClick = StationSelectAction(onSelect, station), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Text(station.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Both a null and a blank groupTitle fall back to the placeholder text: null becomes
            // an empty string through orEmpty, and ifBlank then replaces it.
            Text(station.groupTitle.orEmpty().ifBlank { "Bez kategorie" }, style = MaterialTheme.typography.bodySmall)
        }
    }
}

internal fun openStation(
    context: Context,
    station: ImportedStation,
) {
    // The policy check runs on the raw station.url before selectPlaylistStation; if the URL is
    // rejected, no activity starts and only a long toast is shown.
    if (!PublicStreamUrlPolicy.isStructurallyAllowed(station.url)) {
        toast(context, "Adresa streamu není povolena.")
        return
    }

    // The extras take their url and name from the selection, not from station, and the media type
    // is sent both as its MIME string and as its enum name, so PlayerActivity must read them under
    // these exact keys.
    val selection = selectPlaylistStation(station)
    context.startActivity(
        Intent(context, PlayerActivity::class.java)
            .putExtra("imported_stream_url", selection.url)
            .putExtra("imported_stream_name", selection.name)
            .putExtra("imported_stream_mime", selection.mediaType.mimeType)
            .putExtra("imported_stream_type", selection.mediaType.name),
    )
}

/**
 * Shows message as a long toast; openStation uses it to report a rejected stream URL.
 */
internal fun toast(
    context: Context,
    message: String,
) {
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}
