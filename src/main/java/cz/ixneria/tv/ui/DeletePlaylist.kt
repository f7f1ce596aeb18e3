package cz.ixneria.tv.ui

import cz.ixneria.tv.playlist.ImportedPlaylistRepository
import cz.ixneria.tv.playlist.UserPlaylistSummary

/** Delete [target] via the repository and return the repository's result. */
private suspend fun deletePlaylist(
  repository: ImportedPlaylistRepository,
  target: UserPlaylistSummary,
): Boolean = repository.delete(target.id)
