package cz.ixneria.tv.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import cz.ixneria.tv.data.TvPreferences
import cz.ixneria.tv.ota.OtaUiState
import cz.ixneria.tv.playlist.ImportedPlaylistRepository
import cz.ixneria.tv.playlist.UserPlaylistSummary
import kotlinx.coroutines.CoroutineScope

/**
 * Opt-in is needed because Material3 marks TopAppBar as experimental. The MutableState parameters
 * are owned by the caller, so writes here, such as switching tabs, reach the caller and trigger
 * recomposition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ixneriaTvAppContent(
    preferences: TvPreferences,
    otaState: OtaUiState,
    onAppUpdateTimeChanged: () -> Unit,
    onImageLoadingModeChanged: () -> Unit,
    onCacheSizeMbChanged: () -> Unit,
    onRefreshIntervalChanged: () -> Unit,
    onViewerLogoDisplayChanged: () -> Unit,
    onImportIdentityDelayChanged: () -> Unit,
    qrLauncher: ManagedActivityResultLauncher<*, *>,
    coroutineScope: CoroutineScope,
    importedPlaylistRepository: ImportedPlaylistRepository,
    importLegacyToast: MutableState<String?>,
    selectedTab: MutableState<String>,
    selectedPlaylistSummary: UserPlaylistSummary?,
    context: Context,
    showGlobalSettingsDialog: MutableState<Boolean>,
    showUserPlaylistDialog: MutableState<Boolean>,
    userPlaylistDetailsPlaylistId: MutableState<String?>,
    selectedPlaylistMenuToken: MutableState<Long>,
    pendingUserPlaylistFetchId: MutableState<String?>,
) {
    // TvAppScaffoldContent takes positional arguments, so this order must follow its parameter
    // list. innerPadding keeps the content clear of both bars.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(
                            "Example Vision",
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            fontWeight = FontWeight.Bold,
                        )
                        // The playlist subtitle is only shown on the TV tab
                        if (selectedPlaylistSummary != null && selectedTab.value == "tv") {
                            // One ellipsized line keeps the top bar height fixed even with a long
                            // playlist title.
                            Text(
                                text = selectedPlaylistSummary.title,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                },
                actions = {
                    TvAppTopBarActions(
                        qrLauncher,
                        selectedPlaylistSummary,
                        selectedTab,
                        showGlobalSettingsDialog,
                    )
                },
            )
        },
        bottomBar = {
            NavigationBar {
                // These keys are the only values this bar writes into selectedTab, and the
                // subtitle check above matches "tv" literally, so renaming a key means changing
                // both. List order is the left-to-right bar order.
                listOf(
                    "tv" to ("Televize" to Icons.Default.Tv),
                    "playlists" to ("Playlisty" to Icons.Default.PlaylistPlay),
                    "settings" to ("Nastaven\u00ed" to Icons.Default.Settings),
                ).forEach { (key, config) ->
                    val (label, icon) = config
                    // Selection is plain string equality, so if selectedTab holds a value outside
                    // these keys, no item is highlighted. The icon has no content description
                    // because the label text already names the tab.
                    NavigationBarItem(
                        selected = selectedTab.value == key,
                        onClick = { selectedTab.value = key },
                        icon = { Icon(icon, contentDescription = null) },
                        label = { Text(label) },
                    )
                }
            }
        },
    ) { innerPadding ->
        TvAppScaffoldContent(
            preferences,
            otaState,
            onAppUpdateTimeChanged,
            onImageLoadingModeChanged,
            onCacheSizeMbChanged,
            onRefreshIntervalChanged,
            onViewerLogoDisplayChanged,
            onImportIdentityDelayChanged,
            qrLauncher,
            coroutineScope,
            importedPlaylistRepository,
            importLegacyToast,
            selectedTab,
            selectedPlaylistSummary,
            context,
            showUserPlaylistDialog,
            userPlaylistDetailsPlaylistId,
            selectedPlaylistMenuToken,
            pendingUserPlaylistFetchId,
            showGlobalSettingsDialog,
            innerPadding,
        )
    }
}
