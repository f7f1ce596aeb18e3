package cz.ixneria.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.ixneria.tv.ota.OtaUiState

@Composable
private fun OtaUpdatePanel(
    state: OtaUiState,
    onCheck: () -> Unit,
    onDownload: () -> Unit,
    onCancelDownload: () -> Unit,
    onInstall: () -> Unit,
    onRetry: () -> Unit,
) {
    Card(
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        OtaUpdatePanelContent(state, onCancelDownload, onInstall, onRetry, onCheck)
    }
}

@Composable
private fun SettingsScreenDetails(state: OtaUiState) {
    // Capping the height at 280 dp with vertical scrolling keeps long release notes inside the
    // column.
    Column(
        modifier = Modifier
            .heightIn(max = 280.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The cast throws ClassCastException unless the caller has already checked that the state
        // is OtaUiState.Available.
        val update = (state as OtaUiState.Available).update
        Text("Verze ${update.versionName} (${update.versionCode})")
        // Blank notes, including whitespace-only ones, show a fixed placeholder so the area is
        // never empty.
        val notes = if (update.releaseNotes.isBlank()) {
            "Nejsou uvedeny poznámky k vydání."
        } else {
            update.releaseNotes
        }
        Text(
            text = notes,
            modifier = Modifier.padding(top = 10.dp),
        )
        // A message appears in the error colour only when it is non-null.
        state.message?.let { message ->
            Text(
                text = message,
                modifier = Modifier.padding(top = 10.dp),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

@Composable
private fun SettingsScreenCheckButton(onClick: () -> Unit) {
    Button(onClick = onClick) { Text("Zkontrolovat & instalovat aktualizace") }
}

@Composable
private fun SettingsScreenAvailableText(state: OtaUiState) {
    // The caller must check for OtaUiState.Available first, because this cast fails on any other
    // state.
    Text("Je dostupná aktualizace ${(state as OtaUiState.Available).update.versionName}")
}

@Composable
private fun SettingsScreenTextButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text("Zkusit znovu") }
}
