/*
 * Imports a user-picked M3U or M3U8 playlist from a content URI and updates the shared Compose
 * state. Name lookup, file reading and repository calls run on the IO dispatcher, while state
 * writes and toasts run in the caller's context.
 */
package cz.ixneria.tv.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import androidx.compose.runtime.MutableState

import cz.ixneria.tv.data.TvPreferences
import cz.ixneria.tv.playlist.ImportedPlaylistRepository
import cz.ixneria.tv.playlist.ImportedStation
import cz.ixneria.tv.playlist.UserPlaylistSummary
import cz.ixneria.tv.playlist.readBoundedPlaylist

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importFromUri(
    context: Context,
    uri: Uri,
    repo: ImportedPlaylistRepository,
    playlists: MutableState<List<UserPlaylistSummary>>,
    prefs: TvPreferences,
    stations: MutableState<List<ImportedStation>>,
    activeId: MutableState<String?>,
) {
    try {
        // The provider's display name decides the file type; a null cursor, an empty result or a
        // null name falls back to a default .m3u name.
        val name = withContext(Dispatchers.IO) {
            context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        } ?: "playlist.m3u"
        // require throws IllegalArgumentException with this message, which the catch below shows
        // as a toast.
        require(
            name.endsWith(".m3u", ignoreCase = true) ||
                name.endsWith(".m3u8", ignoreCase = true),
        ) { "Vyber soubor .m3u nebo .m3u8." }
        val summary = withContext(Dispatchers.IO) {
            val inputStream = context.contentResolver.openInputStream(uri)
                ?: error("Soubor nelze otevřít.")
            repo.import(name, readBoundedPlaylist(inputStream))
        }
        playlists.value = withContext(Dispatchers.IO) { repo.list() }
        // A size of 1 after the refresh means this import created the only playlist, so it is
        // activated; otherwise the current selection is left unchanged.
        if (playlists.value.size == 1) activatePlaylist(prefs, repo, stations, activeId, summary)
        toast(context, "Importováno ${summary.stationCount} stanic.")
    } catch (exception: Exception) {
        // Every failure, from file access to import, ends here as a toast rather than propagating;
        // a cancelled scope's cancellation is passed on.
        if (exception is CancellationException) throw exception
        toast(context, exception.message ?: "Playlist se nepodařilo importovat.")
    }
}
