package cz.ixneria.tv.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import cz.ixneria.tv.data.TvPreferences
import cz.ixneria.tv.playback.VideoQuality
import cz.ixneria.tv.playlist.ImportedPlaylistRepository
import cz.ixneria.tv.playlist.ImportedStation
import cz.ixneria.tv.playlist.UserPlaylistSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun setEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getEnabled(state: MutableState<Boolean>) = state.value
private fun getQuality(state: MutableState<VideoQuality>) = state.value
private fun getText(state: MutableState<String>) = state.value
internal fun getPlaylists(state: MutableState<List<UserPlaylistSummary>>) = state.value
internal fun getActivePlaylistId(state: MutableState<String?>) = state.value
private fun getStations(state: MutableState<List<ImportedStation>>) = state.value
private fun getSelectedPlaylist(state: MutableState<UserPlaylistSummary?>) = state.value

// Loads the playlist's stations on the IO dispatcher, then makes it the active playlist.
internal suspend fun activatePlaylist(
    preferences: TvPreferences,
    repository: ImportedPlaylistRepository,
    stations: MutableState<List<ImportedStation>>,
    activePlaylistId: MutableState<String?>,
    playlist: UserPlaylistSummary,
) {
    // If stations() throws, the exception propagates before any state or preference changes, so
    // the previous playlist stays active.
    val importedStations = withContext(Dispatchers.IO) { repository.stations(playlist.id) }
    // Stations are set before the id, so anything reacting to the new id already sees that
    // playlist's stations. These writes run on the caller's context once withContext returns.
    stations.value = importedStations
    activePlaylistId.value = playlist.id
    preferences.setActivePlaylistId(playlist.id)
}

// Starts importing the picked document; a cancelled pick (null uri) does nothing.
private fun onImportResult(
    scope: CoroutineScope,
    context: Context,
    repository: ImportedPlaylistRepository,
    playlists: MutableState<List<UserPlaylistSummary>>,
    preferences: TvPreferences,
    stations: MutableState<List<ImportedStation>>,
    activePlaylistId: MutableState<String?>,
): (Uri?) -> Unit = { uri ->
    if (uri != null) {
        // The callback returns at once; the import runs in scope and is cancelled with it.
        scope.launch {
            importPlaylist(context, uri, repository, playlists, preferences, stations, activePlaylistId)
        }
    }
}
