/*
 * Accepts a summary-first argument order and forwards the same values, unchanged, to the
 * activatePlaylist overload that takes preferences first.
 */
package cz.ixneria.tv.ui

import androidx.compose.runtime.MutableState
import cz.ixneria.tv.data.TvPreferences
import cz.ixneria.tv.playlist.ImportedPlaylistRepository
import cz.ixneria.tv.playlist.ImportedStation
import cz.ixneria.tv.playlist.UserPlaylistSummary

/** Makes [summary] the active playlist via [activate]. */
private suspend fun activatePlaylist(
  summary: UserPlaylistSummary,
  preferences: TvPreferences,
  repository: ImportedPlaylistRepository,
  stations: MutableState<List<ImportedStation>>,
  activeId: MutableState<String?>,
) {
  // This is not recursion: the arguments are reordered, and a TvPreferences in the first slot
  // selects the other overload.
  activatePlaylist(preferences, repository, stations, activeId, summary)
}
