package cz.ixneria.tv.ui

import androidx.compose.runtime.MutableState
import cz.ixneria.tv.data.TvPreferences
import cz.ixneria.tv.playlist.ImportedPlaylistRepository
import cz.ixneria.tv.playlist.ImportedStation
import cz.ixneria.tv.playlist.UserPlaylistSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Delete [target] via the repository, refresh [playlists] from the repository
 * list, and clear the selection if the deleted one was active (resets [activeId]
 * + [stations] and removes the persisted pointer).
 */
internal suspend fun deleteAndRefresh(
  target: UserPlaylistSummary,
  prefs: TvPreferences,
  repository: ImportedPlaylistRepository,
  playlists: MutableState<List<UserPlaylistSummary>>,
  activeId: MutableState<String?>,
  stations: MutableState<List<ImportedStation>>,
) {
  withContext(Dispatchers.IO) { repository.delete(target.id) }
  // Read only after the delete finishes, so the refreshed list no longer holds the deleted entry.
  val fresh = withContext(Dispatchers.IO) { repository.list() }
  playlists.value = fresh
  // Clear both in-memory selection and the persisted id, so the removed playlist is not reselected
  // later.
  if (activeId.value == target.id) {
    activeId.value = null
    stations.value = emptyList()
    prefs.setActivePlaylistId(null)
  }
}
