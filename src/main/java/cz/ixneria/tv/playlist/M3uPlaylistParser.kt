package cz.ixneria.tv.playlist

/**
 * Reads an extended M3U playlist: each #EXTINF line gives the attributes tvg-id, tvg-name, tvg-logo
 * and group-title and, after the first comma outside quotes, the station name; the next line that
 * is not a comment is its URL. Entries without a URL, or with a URL that PublicStreamUrlPolicy
 * refuses, are counted in skippedEntries.
 */
object M3uPlaylistParser {
    private val attributePattern = Regex("([A-Za-z0-9_-]+)=\"([^\"]*)\"")

    fun parse(bytes: ByteArray): ParsedPlaylist {
        val lines = bytes.decodeToString().removePrefix("\uFEFF").lines().map(String::trim).filter(String::isNotEmpty)
        if (lines.firstOrNull()?.startsWith("#EXTM3U", ignoreCase = true) != true) {
            throw PlaylistFormatException("Soubor není playlist ve formátu M3U.")
        }
        val stations = mutableListOf<ImportedStation>()
        val usedIds = mutableSetOf<String>()
        var skipped = 0
        var info: String? = null
        for (line in lines.drop(1)) {
            if (line.startsWith("#EXTINF:", ignoreCase = true)) {
                // An #EXTINF without a URL before the next one is an entry that can't be used.
                if (info != null) skipped++
                info = line.substringAfter(':')
                continue
            }
            if (line.startsWith("#")) continue
            val station = info?.let { toStation(it, line, stations.size, usedIds) }
            info = null
            if (station == null || !PublicStreamUrlPolicy.isStructurallyAllowed(station.url)) {
                skipped++
            } else {
                usedIds += station.id
                stations += station
            }
        }
        if (info != null) skipped++
        return ParsedPlaylist(stations, skipped)
    }

    private fun toStation(info: String, url: String, index: Int, usedIds: Set<String>): ImportedStation {
        // The name follows the first comma outside quoted attribute values.
        var quoted = false
        val comma = info.indices.firstOrNull { i ->
            if (info[i] == '"') quoted = !quoted
            info[i] == ',' && !quoted
        } ?: info.length
        val attributes = attributePattern.findAll(info.take(comma))
            .associate { it.groupValues[1].lowercase() to it.groupValues[2].trim() }
            .filterValues(String::isNotEmpty)
        val tvgId = attributes["tvg-id"]
        val tvgName = attributes["tvg-name"]
        // Ids stay unique in the playlist: a repeated tvg-id gets a numbered suffix.
        val baseId = tvgId ?: "station-${index + 1}"
        val id = generateSequence(1) { it + 1 }.map { if (it == 1) baseId else "$baseId-$it" }.first { it !in usedIds }
        return ImportedStation(
            id = id,
            name = info.drop(comma + 1).trim().ifEmpty { tvgName ?: url },
            url = url,
            tvgId = tvgId,
            tvgName = tvgName,
            tvgLogo = attributes["tvg-logo"],
            groupTitle = attributes["group-title"],
        )
    }
}
