/*
 * Parser result: the stations kept, plus a count of skipped entries.
 */
package cz.ixneria.tv.playlist

data class ParsedPlaylist(
    val stations: List<ImportedStation>,
    val skippedEntries: Int,
)
