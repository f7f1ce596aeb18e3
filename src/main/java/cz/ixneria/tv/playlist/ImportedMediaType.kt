/*
 * Classifies a stream URL as HLS, DASH or progressive, first by the file extension of its path and
 * then by the extension, format or output query parameters. Anything unmatched, including an
 * unparsable URL, is progressive.
 */
package cz.ixneria.tv.playlist

import java.net.URI
import java.net.URLDecoder

enum class ImportedMediaType(val mimeType: String?) {
    HLS("application/x-mpegURL"),
    DASH("application/dash+xml"),
    PROGRESSIVE(null),
}

fun detectImportedMediaType(url: String): ImportedMediaType {
    val uri = runCatching { URI(url) }.getOrNull() ?: return ImportedMediaType.PROGRESSIVE
    // With an empty default, a path without a dot yields "". For example, "/live/a.M3U8" gives
    // "m3u8".
    val pathExtension = uri.path.substringAfterLast('.', "").lowercase()
    when (pathExtension) {
        "m3u8", "m3u" -> return ImportedMediaType.HLS
        "mpd" -> return ImportedMediaType.DASH
        "ts", "m2ts" -> return ImportedMediaType.PROGRESSIVE
    }

    // Only reached when the path extension is unknown, so ".ts" returns progressive without this
    // check. Names and values are URL-decoded and values lowercased, so "?FORMAT=M3U8" yields HLS.
    val explicitTypeValues = uri.rawQuery
        .orEmpty()
        .split('&')
        .mapNotNull { item ->
            val name = URLDecoder.decode(item.substringBefore('='), Charsets.UTF_8)
            if (
                name.equals("extension", ignoreCase = true) ||
                name.equals("format", ignoreCase = true) ||
                name.equals("output", ignoreCase = true)
            ) {
                URLDecoder.decode(item.substringAfter('=', ""), Charsets.UTF_8).lowercase()
            } else {
                null
            }
        }

    if (explicitTypeValues.any { it in setOf("m3u8", "m3u", "hls") }) return ImportedMediaType.HLS
    if (explicitTypeValues.any { it in setOf("mpd", "dash") }) return ImportedMediaType.DASH
    return ImportedMediaType.PROGRESSIVE
}
