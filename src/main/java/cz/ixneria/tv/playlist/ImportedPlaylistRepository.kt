/*
 * Stores imported M3U playlists in a root directory as a random UUID-named .m3u file with a
 * sibling .title file. import parses the bytes before writing, while list and stations re-parse
 * the stored files on every call. Every public method is synchronized on the repository instance.
 */
package cz.ixneria.tv.playlist

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.UUID

class ImportedPlaylistRepository(private val root: File) {
    init {
        root.mkdirs()
    }

    @Synchronized
    @Throws(FileNotFoundException::class)
    fun import(title: String, bytes: ByteArray): UserPlaylistSummary {
        // Parsing and the empty check run before any file is written, so a rejected playlist
        // leaves the directory untouched.
        val parsed = M3uPlaylistParser.parse(bytes)
        require(parsed.stations.isNotEmpty()) { "Playlist neobsahuje žádnou platnou stanici." }
        val id = UUID.randomUUID().toString()
        // For example, " News.M3U8 " becomes "News". Slashes, backslashes and control characters
        // become underscores, and a blank result falls back to the default title.
        val displayTitle = title.trim()
            .removeSuffixIgnoreCase(".m3u8")
            .removeSuffixIgnoreCase(".m3u")
            .replace(Regex("[\\p{Cntrl}/\\\\]"), "_")
            .take(120)
            .ifBlank { "Importovaný playlist" }

        val playlistFile = File(root, "$id.m3u")
        val titleFile = File(root, "$id.title")
        val temporaryPlaylistFile = File(root, "$id.m3u.tmp")
        val temporaryTitleFile = File(root, "$id.title.tmp")

        try {
            // Write to temporary files first, then rename them into place.
            temporaryPlaylistFile.writeBytes(bytes)
            temporaryTitleFile.writeText(displayTitle, Charsets.UTF_8)
            check(temporaryPlaylistFile.renameTo(playlistFile))
            check(temporaryTitleFile.renameTo(titleFile))
        } catch (error: Exception) {
            temporaryPlaylistFile.delete()
            temporaryTitleFile.delete()
            playlistFile.delete()
            titleFile.delete()
            throw error
        }

        return UserPlaylistSummary(
            id = id,
            title = displayTitle,
            stationCount = parsed.stations.size,
            skippedEntries = parsed.skippedEntries,
            sizeBytes = bytes.size.toLong(),
        )
    }

    @Synchronized
    fun list(): List<UserPlaylistSummary> =
        root.listFiles { file -> file.extension == "m3u" }
            .orEmpty()
            .mapNotNull { file ->
                runCatching {
                    val id = file.nameWithoutExtension
                    val parsed = M3uPlaylistParser.parse(file.readBytes())
                    val titleFile = File(root, "$id.title")
                    UserPlaylistSummary(
                        id = id,
                        title = if (titleFile.exists()) titleFile.readText(Charsets.UTF_8) else "Importovaný playlist",
                        stationCount = parsed.stations.size,
                        skippedEntries = parsed.skippedEntries,
                        sizeBytes = file.length(),
                    )
                }.getOrNull()
            }
            .sortedBy { it.title.lowercase() }

    @Synchronized
    fun stations(id: String): List<ImportedStation> =
        M3uPlaylistParser.parse(readDocument(id)).stations

    @Synchronized
    fun delete(id: String): Boolean {
        // An id not matching the 36-character pattern returns false without touching disk. The
        // result only reports whether the .m3u file existed.
        if (!id.isSafeId()) return false
        val playlistFile = File(root, "$id.m3u")
        val titleFile = File(root, "$id.title")
        val removed = playlistFile.exists()
        playlistFile.delete()
        titleFile.delete()
        return removed
    }

    private fun readDocument(id: String): ByteArray {
        // The pattern admits only hex digits and hyphens, which keeps separators and dots out of
        // the file name built below.
        require(id.isSafeId()) { "Neplatný identifikátor playlistu." }
        val file = File(root, "$id.m3u")
        // Files larger than 2 MiB are treated as missing.
        require(file.isFile && file.length() <= 2_097_152L) { "Playlist nebyl nalezen." }
        return file.readBytes()
    }

    private fun String.isSafeId(): Boolean = matches(Regex("[0-9a-fA-F-]{36}"))
}

private fun String.removeSuffixIgnoreCase(suffix: String): String =
    if (endsWith(suffix, ignoreCase = true)) dropLast(suffix.length) else this

fun readBoundedPlaylist(input: InputStream, maxBytes: Int = 2_097_152): ByteArray =
    input.use { stream ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        // The limit is checked before each write, so a 2,097,152-byte stream passes but one more
        // byte throws. use closes the stream either way.
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            if (output.size() + read > maxBytes) throw PlaylistFormatException("Soubor překračuje limit 2 MiB.")
            output.write(buffer, 0, read)
        }
        output.toByteArray()
    }
