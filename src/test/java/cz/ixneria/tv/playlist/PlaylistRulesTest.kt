/*
 * Plain JUnit tests, without Robolectric, of the M3U parser, of ImportedPlaylistRepository working
 * in a temporary folder, of readBoundedPlaylist and of filterPlaylistStations. A shared fixture
 * playlist covers full attributes, a repeated tvg-id, an entry without a URL, a private-network
 * URL, an empty display name and a URL with no #EXTINF. The repository tests check how titles are
 * cleaned and sorted, and which ids, sizes and file contents are refused or left out.
 */
package cz.ixneria.tv.playlist

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayInputStream
import java.io.File

/** The rules under importing and browsing: the M3U parser, the repository, the station filter. */
class PlaylistRulesTest {
    /**
     * A fresh directory for each test, so repositories never see another test's files.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The #EXTVLCOPT line sits between an #EXTINF and its URL and must not break that pairing. The
     * Rádio Jih entry has an empty name after the comma and an empty tvg-logo.
     */
    private val playlist = """
        #EXTM3U x-tvg-url="https://epg.example.com/guide.xml"
        #EXTINF:-1 tvg-id="ct24.cz" tvg-name="CT 24" tvg-logo="https://logo.example.com/ct24.png" group-title="Zprávy, domácí",ČT24 HD
        #EXTVLCOPT:http-user-agent=TV
        https://tv.example.com/ct24.m3u8
        #EXTINF:-1 tvg-id="ct24.cz",ČT24 záloha
        https://backup.example.com/ct24.m3u8
        #EXTINF:-1,Bez adresy
        #EXTINF:-1,Místní
        http://192.168.1.20/live.ts
        #EXTINF:-1 tvg-name="Rádio Jih" tvg-logo="",
        https://radio.example.com/jih.mp3
        https://tv.example.com/bez-popisu.m3u8
    """.trimIndent()

    @Test
    fun parserReadsAttributesNamesAndUrlsAndCountsUnusableEntries() {
        val parsed = M3uPlaylistParser.parse(playlist.toByteArray())
        assertEquals(
            ImportedStation("ct24.cz", "ČT24 HD", "https://tv.example.com/ct24.m3u8", "ct24.cz", "CT 24", "https://logo.example.com/ct24.png", "Zprávy, domácí"),
            parsed.stations[0],
        )
        // The ids are the tvg-id, then the same tvg-id with "-2" when it repeats, then "station-3"
        // for the entry without a tvg-id, 3 being its place among the kept stations.
        assertEquals(listOf("ct24.cz", "ct24.cz-2", "station-3"), parsed.stations.map { it.id })
        // An empty display name falls back to tvg-name, and an empty tvg-logo becomes null.
        assertEquals(ImportedStation("station-3", "Rádio Jih", "https://radio.example.com/jih.mp3", null, "Rádio Jih", null, null), parsed.stations[2])
        // No URL, a private address, and a URL with no #EXTINF.
        assertEquals(3, parsed.skippedEntries)
    }

    @Test
    fun parserRefusesInputThatIsNotAnM3uPlaylist() {
        // An HTML error page has no #EXTM3U header.
        assertThrows(PlaylistFormatException::class.java) { M3uPlaylistParser.parse("<html><body>404</body></html>".toByteArray()) }
    }

    @Test
    fun repositoryCleansTitlesAndListsPlaylistsByTitle() {
        val repository = ImportedPlaylistRepository(folder.root)
        // Surrounding spaces are trimmed, the upper-case .M3U8 extension is dropped and the slash
        // becomes "_", giving "Zprávy_ČR".
        repository.import("  Zprávy/ČR.M3U8 ", playlist.toByteArray())
        repository.import("avíza.m3u", playlist.toByteArray())
        // Only an extension is left, so the title is the default "Importovaný playlist".
        repository.import(".m3u", playlist.toByteArray())
        // "avíza" sorts before "Importovaný", so the order is not plain code-point order, in which
        // every upper-case letter comes first.
        assertEquals(listOf("avíza", "Importovaný playlist", "Zprávy_ČR"), repository.list().map { it.title })
        // The count leaves out the three skipped entries.
        assertEquals(3, repository.list().first().stationCount)
    }

    @Test
    fun repositoryRefusesEmptyPlaylistsAndUnsafeOrOversizedFiles() {
        val repository = ImportedPlaylistRepository(folder.root)
        assertThrows(IllegalArgumentException::class.java) { repository.import("prázdný.m3u", "#EXTM3U\n".toByteArray()) }
        // A refused import leaves no file behind.
        assertTrue(folder.root.listFiles().orEmpty().isEmpty())
        // Ids that look like paths are refused: stations throws and delete returns false.
        assertThrows(IllegalArgumentException::class.java) { repository.stations("../../shared_prefs/ixneria_tv") }
        assertFalse(repository.delete("../user-playlists"))
        val big = repository.import("velký.m3u", playlist.toByteArray())
        // Each playlist is stored as <id>.m3u in the root. Appending 2 MiB pushes the file past
        // the limit, so reading it later fails.
        File(folder.root, "${big.id}.m3u").appendBytes(ByteArray(2 * 1024 * 1024))
        assertThrows(IllegalArgumentException::class.java) { repository.stations(big.id) }
    }

    @Test
    fun repositoryLeavesABrokenFileOutOfTheList() {
        val repository = ImportedPlaylistRepository(folder.root)
        val kept = repository.import("dobrý.m3u", playlist.toByteArray())
        // A file named like a stored playlist but with unparseable content must be skipped by
        // list, not make it throw.
        File(folder.root, "${java.util.UUID.randomUUID()}.m3u").writeText("not a playlist")
        assertEquals(listOf(kept.id), repository.list().map { it.id })
    }

    @Test
    fun readingAPickedFileStopsAtTwoMebibytes() {
        // 2_097_152 = 2 × 1024 × 1024 bytes is accepted, and one byte more throws.
        assertEquals(2_097_152, readBoundedPlaylist(ByteArrayInputStream(ByteArray(2_097_152))).size)
        assertThrows(PlaylistFormatException::class.java) { readBoundedPlaylist(ByteArrayInputStream(ByteArray(2_097_153))) }
    }

    @Test
    fun stationFilterMatchesGroupsTheBlankGroupAndSearchText() {
        // The second station's group title is a single space, which counts as no group.
        val stations = M3uPlaylistParser.parse(
            "#EXTM3U\n#EXTINF:-1 group-title=\"Sport\",Nova Sport\nhttps://a.example.com/1\n#EXTINF:-1 group-title=\" \",Nova\nhttps://a.example.com/2\n#EXTINF:-1 group-title=\"Zprávy\",ČT24\nhttps://a.example.com/3\n".toByteArray(),
        ).stations
        fun names(query: String, group: String?) = filterPlaylistStations(stations, query, group).map { it.name }
        assertEquals(listOf("Nova Sport"), names("", "Sport"))
        // "Bez kategorie" selects the stations with a blank group.
        assertEquals(listOf("Nova"), names("", "Bez kategorie"))
        // The query is trimmed and matched without regard to case; the results keep playlist
        // order.
        assertEquals(listOf("Nova Sport", "Nova"), names(" nova ", null))
        // "zpráv" matches ČT24 only through its group "Zprávy", so the search covers groups as
        // well as names.
        assertEquals(listOf("ČT24"), names("zpráv", null))
    }
}
