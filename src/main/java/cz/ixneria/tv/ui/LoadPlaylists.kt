package cz.ixneria.tv.ui

import cz.ixneria.tv.playlist.ImportedPlaylistRepository
import cz.ixneria.tv.playlist.UserPlaylistSummary

/** List all imported playlists from the repository. */
private suspend fun listPlaylists(repository: ImportedPlaylistRepository): List<UserPlaylistSummary> = repository.list()
