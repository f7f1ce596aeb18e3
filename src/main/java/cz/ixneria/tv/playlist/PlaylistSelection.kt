/*
 * Narrows imported stations by category and search text, and turns a chosen station into a
 * playback selection whose media type is detected from its URL.
 */
package cz.ixneria.tv.playlist

fun filterPlaylistStations(
    stations: List<ImportedStation>,
    query: String,
    groupTitle: String?
): List<ImportedStation> = stations.filter { station ->
    val group = station.groupTitle?.takeIf { it.isNotBlank() } ?: "Bez kategorie"
    val groupMatches = groupTitle == null || group == groupTitle
    val searchMatches = query.isBlank() || station.name.contains(query.trim(), ignoreCase = true) ||
        group.contains(query.trim(), ignoreCase = true)
    groupMatches && searchMatches
}

fun selectPlaylistStation(station: ImportedStation): PlaylistPlaybackSelection = PlaylistPlaybackSelection(
    stationId = station.id,
    name = station.name,
    url = station.url,
    mediaType = detectImportedMediaType(station.url)
)
