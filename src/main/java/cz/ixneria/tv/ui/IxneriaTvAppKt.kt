package cz.ixneria.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cz.ixneria.tv.ota.OtaUiState
import cz.ixneria.tv.playback.VideoQuality

// Settings screen: lays out the quality choices, the dark theme switch and the app update
// section, and opens an update dialog when an update is available.
@Composable
private fun SettingsScreen(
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
    // Padding comes after verticalScroll, so it sits inside the scrolled content and scrolls with
    // it.
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Nastavení", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("Předvolená kvalita videa", style = MaterialTheme.typography.titleMedium)
        // One card per VideoQuality entry, in declaration order; the card equal to the current
        // quality gets a primary tint at 18% alpha and a check mark.
        VideoQuality.entries.forEach { entry ->
            Card(
                onClick = { onQuality(entry) },
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (quality == entry) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f) else MaterialTheme.colorScheme.surface
                )
            ) {
                Row(Modifier.fillMaxWidth().padding(15.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1f fills the row, pushing the check mark to the far end.
                    Text(entry.title, modifier = Modifier.weight(1f))
                    if (quality == entry) Text("✓")
                }
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("Tmavý vzhled", modifier = Modifier.weight(1f))
            Switch(checked = dark, onCheckedChange = onDark)
        }
        Text(
            "Kvalita se použije jen pro varianty, které stream nabízí. Playlisty zůstávají uložené v tomto zařízení.",
            style = MaterialTheme.typography.bodySmall,
        )
        HorizontalDivider(Modifier.padding(vertical = 4.dp))
        Text("Aktualizace aplikace", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        // A fixed string, so it changes only when this text is edited.
        Text("Verze 0.5.1 (17)", style = MaterialTheme.typography.bodyMedium)
        // The panel gets no onCancelAvailable; the Available state is answered by the dialog
        // below.
        OtaUpdatePanel(
            state = otaState,
            onCheckUpdates = onCheckUpdates,
            onDownloadUpdate = onDownloadUpdate,
            onCancelDownload = onCancelDownload,
            onInstallUpdate = onInstallUpdate,
            onRetryUpdate = onRetryUpdate,
        )
    }
    // Drawn outside the Column so it does not take part in the scroll layout. The dialog stays up
    // as long as the state is Available, so it only closes when a callback moves the state on;
    // dismissing it by back or an outside tap calls the same handler as the "Později" button.
    if (otaState is OtaUiState.Available) {
        AlertDialog(
            onDismissRequest = onCancelAvailable,
            confirmButton = { Button(onDownloadUpdate) { Text("Stáhnout") } },
            dismissButton = { TextButton(onCancelAvailable) { Text("Později") } },
            title = { Text("Dostupná aktualizace") },
            text = { Text("Verze ${otaState.version.versionName} je připravena ke stažení. Velikost: ${formatBytes(otaState.version.fileSize)}.") },
        )
    }
}
