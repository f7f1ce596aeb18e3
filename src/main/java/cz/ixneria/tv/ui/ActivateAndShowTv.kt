/*
 * Activates a playlist, then points the shared page state at the TV screen, all in one suspend
 * call.
 */
package cz.ixneria.tv.ui

import androidx.compose.runtime.MutableState
import cz.ixneria.tv.data.TvPreferences
import cz.ixneria.tv.playlist.ImportedPlaylistRepository
import cz.ixneria.tv.playlist.ImportedStation
import cz.ixneria.tv.playlist.UserPlaylistSummary

/**
 * Makes [summary] the active playlist via [activate], then switches [page] to "tv".
 */
private suspend fun activateAndShowTv(
  summary: UserPlaylistSummary,
  preferences: TvPreferences,
  repository: ImportedPlaylistRepository,
  stations: MutableState<List<ImportedStation>>,
  activeId: MutableState<String?>,
  page: MutableState<String>,
) {
  // This suspends until activation returns, so the page switches only after activation completes;
  // if activation throws, the page is left unchanged.
  activatePlaylist(preferences, repository, stations, activeId, summary)
  // The "tv" value must match what the page state's readers expect.
  page.value = "tv"
}
