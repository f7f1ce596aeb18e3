package cz.ixneria.tv.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import cz.ixneria.tv.data.TvPreferences
import cz.ixneria.tv.ota.OtaUiState
import cz.ixneria.tv.playback.VideoQuality
import cz.ixneria.tv.playlist.ImportedPlaylistRepository
import cz.ixneria.tv.playlist.ImportedStation
import cz.ixneria.tv.playlist.UserPlaylistSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun RowScope.topBarActions(
    currentRoute: String,
    currentSummary: UserPlaylistSummary?,
    importLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    pendingPlaylistState: MutableState<UserPlaylistSummary?>,
) {
    if (currentRoute != "settings") {
        IconButton(onClick = { importLauncher.launch(arrayOf("*/*")) }) {
            Icon(
                imageVector = Icons.Outlined.FileUpload,
                contentDescription = "Import playlist",
            )
        }
    }
    // This does not clear the selection directly. It only marks the current playlist as pending,
    // and the pending value is handled elsewhere.
    if (currentRoute == "tv" && currentSummary != null) {
        IconButton(onClick = { pendingPlaylistState.value = currentSummary }) {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = "Back to playlists",
            )
        }
    }
}

@Composable
private fun screenContent(
    padding: PaddingValues,
    screenState: MutableState<String>,
    currentSummary: UserPlaylistSummary?,
    selectedPlaylistState: MutableState<UserPlaylistSummary?>,
    stationsState: MutableState<List<ImportedStation>>,
    playlistsState: MutableState<List<UserPlaylistSummary>>,
    pendingPlaylistState: MutableState<UserPlaylistSummary?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    preferences: TvPreferences,
    scope: CoroutineScope,
    repository: ImportedPlaylistRepository,
    context: Context,
    videoQualityState: MutableState<VideoQuality>,
    darkThemeState: MutableState<Boolean>,
    otaState: OtaUiState,
    onCheckOtaUpdate: () -> Unit,
    onInstallOtaUpdate: () -> Unit,
    onOpenManualApk: () -> Unit,
    onOpenLicenses: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    onOpenAbout: () -> Unit,
) {
    when (screenState.value) {
        "settings" -> {
            SettingsScreen(
                Modifier.padding(padding),
                videoQualityState.value,
                darkThemeState.value,
                { quality ->
                    videoQualityState.value = quality
                    // The state is updated first so the screen reflects the choice before it is
                    // persisted.
                    preferences.setVideoQualityMode(quality.preferenceValue)
                },
                { enabled ->
                    darkThemeState.value = enabled
                    preferences.setDarkTheme(enabled)
                },
                otaState,
                onCheckOtaUpdate,
                onInstallOtaUpdate,
                onOpenManualApk,
                onOpenLicenses,
                onOpenPrivacyPolicy,
                onOpenAbout,
            )
        }

        "playlists" -> {
            PlaylistDirectory(
                Modifier.padding(padding),
                playlistsState.value,
                { importLauncher.launch(arrayOf("*/*")) },
                { item ->
                    scope.launch {
                        // The stations are loaded before the route changes to "tv". The tv route
                        // never renders with the previous playlist's stations.
                        stationsState.value = repository.loadStations(item)
                        preferences.setSelectedPlaylistId(item.id)
                        selectedPlaylistState.value = item
                        screenState.value = "tv"
                    }
                },
                { pendingPlaylistState.value = it },
            )
        }

        else -> {
            // The else branch covers "tv" and any unknown route. With no selected playlist, it
            // falls back to the directory. Picking an item there leaves the route alone, and
            // setting the selection alone switches this branch to the station list.
            if (currentSummary == null) {
                PlaylistDirectory(
                    Modifier.padding(padding),
                    playlistsState.value,
                    { importLauncher.launch(arrayOf("*/*")) },
                    { item ->
                        scope.launch {
                            stationsState.value = repository.loadStations(item)
                            preferences.setSelectedPlaylistId(item.id)
                            selectedPlaylistState.value = item
                        }
                    },
                    { pendingPlaylistState.value = it },
                )
            } else {
                StationList(Modifier.padding(padding), stationsState.value) { openStation(context, it) }
            }
        }
    }
}

// Refreshes the chosen playlist in the background and clears the pending selection right away.
private fun CoroutineScope.refreshPlaylist(
    summary: UserPlaylistSummary,
    preferences: TvPreferences,
    repository: ImportedPlaylistRepository,
    stationsState: MutableState<List<ImportedStation>>,
    playlistsState: MutableState<List<UserPlaylistSummary>>,
    selectedPlaylistState: MutableState<UserPlaylistSummary?>,
    pendingPlaylistState: MutableState<UserPlaylistSummary?>,
) {
    launch {
        // Stations are assigned before `selectedPlaylistState`. By the time the summary changes,
        // the station list already belongs to it.
        stationsState.value = repository.refreshPlaylist(summary)
        playlistsState.value = repository.listPlaylists()
        preferences.setSelectedPlaylistId(summary.id)
        selectedPlaylistState.value = summary
    }
    // This runs before the launched block below has done its work, so the pending selection is
    // already null while the refresh is still in flight. The coroutine keeps its own `summary`, so
    // clearing the state does not affect it.
    pendingPlaylistState.value = null
}
