/*
 * Pairs a station's id, name and URL with its detected media type.
 */
package cz.ixneria.tv.playlist

data class PlaylistPlaybackSelection(
    val stationId: String,
    val name: String,
    val url: String,
    val mediaType: ImportedMediaType,
)
