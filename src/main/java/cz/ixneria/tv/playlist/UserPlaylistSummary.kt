package cz.ixneria.tv.playlist

/**
 * One stored playlist as the playlists screen lists it. sizeBytes is the size of its M3U file.
 */
data class UserPlaylistSummary(
    val id: String,
    val title: String,
    val stationCount: Int,
    val skippedEntries: Int,
    val sizeBytes: Long,
)
