package cz.ixneria.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.ixneria.tv.ota.OtaUiState

// Body of the update panel's card: shows the state of an app update and the actions it offers.
@Composable
private fun ColumnScope.OtaUpdatePanelContent(
    state: OtaUiState,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    onRetry: () -> Unit,
    onCheck: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        when (state) {
            OtaUiState.Idle -> Text("Zkontroluj, zda je dostupná nová verze.")
            is OtaUiState.Disabled -> Text(state.message)
            OtaUiState.Checking -> {
                Text("Kontroluji aktualizace…")
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }

            is OtaUiState.Current -> Text("Aplikace je aktuální (${state.versionName}).")
            is OtaUiState.Available -> {
                Text("Dostupná verze ${state.update.versionName}.")
                state.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // This state offers no button in the panel.
                Text("Potvrď stažení v otevřeném dialogu.", style = MaterialTheme.typography.bodySmall)
            }

            is OtaUiState.Downloading -> {
                Text("Stahuji aktualizaci…")
                // A total of zero or less means the size is unknown; the bar then stays at 0
                // rather than dividing by zero. For example, 512 of 2048 bytes gives 0.25.
                val progress = if (state.totalBytes > 0L) {
                    state.downloadedBytes.toFloat() / state.totalBytes.toFloat()
                } else 0f
                // The clamp keeps the bar within 0..1 even if the downloaded count exceeds the
                // reported total.
                LinearProgressIndicator({ progress.coerceIn(0f, 1f) }, Modifier.fillMaxWidth())
                Text(
                    "${formatBytes(state.downloadedBytes)} / ${formatBytes(state.totalBytes)}",
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(onCancel) { Text("Zrušit") }
            }

            is OtaUiState.Verifying -> {
                Text("Ověřuji stažený soubor…")
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }

            is OtaUiState.Verified -> {
                Text("Podpis a integrita APK byly ověřeny.", color = MaterialTheme.colorScheme.primary)
                state.message?.let { Text(it) }
                // Verified and NeedsPermission share onConfirm, so the caller must act on the
                // current state.
                Button(onConfirm) { Text("Spustit instalační potvrzení") }
            }

            is OtaUiState.NeedsPermission -> {
                Text("Android vyžaduje povolení instalace pro Ixneria TV.")
                Button(onConfirm) { Text("Otevřít nastavení Androidu") }
            }

            is OtaUiState.AwaitingInstaller -> Text("Dokonči instalaci v systémovém dialogu Androidu.")
            is OtaUiState.Installed -> Text("Aktualizace ${state.versionName} byla nainstalována.")
            is OtaUiState.Failure -> {
                Text(state.message, color = MaterialTheme.colorScheme.error)
                TextButton(onRetry) { Text("Zkusit znovu") }
            }
        }
        // Only resting states offer a new check. Busy states have no action, Failure offers retry,
        // and Disabled offers nothing.
        if (state == OtaUiState.Idle || state is OtaUiState.Current || state is OtaUiState.Installed) {
            Button(onCheck) { Text("Kontrolovat znovu") }
        }
    }
}
