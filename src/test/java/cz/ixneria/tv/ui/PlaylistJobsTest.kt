/*
 * Robolectric tests that go through MainActivity to import a picked file, sort and open playlists,
 * restore the open playlist on the next launch, and delete it after confirmation. The pick helper
 * writes a file to the cache and turns it into a FileProvider URI. It then answers the
 * ACTION_OPEN_DOCUMENT request that Robolectric recorded, and waits until a toast reports the
 * outcome. The other tests seed playlists and the active id through the repository and preferences
 * before launching.
 */
package cz.ixneria.tv.ui

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import cz.ixneria.tv.MainActivity
import cz.ixneria.tv.appComposeRule
import cz.ixneria.tv.appContext
import cz.ixneria.tv.appPreferences
import cz.ixneria.tv.appRepository
import cz.ixneria.tv.awaitUntil
import cz.ixneria.tv.fileProviderUri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Importing, listing, opening and deleting playlists, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class PlaylistJobsTest {
    @get:Rule
    val compose = appComposeRule()

    /** Picks name (a file the test writes) in the document picker that "Importovat M3U" opens. */
    private fun ActivityScenario<MainActivity>.pick(name: String, text: String) {
        compose.onNodeWithText("Importovat M3U").performClick()
        // The file is written after the click but before the result is delivered, which is when
        // the activity reads it.
        val file = File(appContext.cacheDir, "ota/$name").apply { parentFile?.mkdirs(); writeText(text) }
        val uri = fileProviderUri(file)
        onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        }
        // Importing finishes asynchronously; the toast is its last visible step.
        compose.awaitUntil { ShadowToast.getTextOfLatestToast() != null }
    }

    @Test
    fun importsAPickedFileAndMakesTheFirstPlaylistActive() {
        ActivityScenario.launch(MainActivity::class.java).pick(
            "Zprávy.m3u8",
            "#EXTM3U\n#EXTINF:-1 group-title=\"News\",ČT24\nhttps://tv.invalid/ct24.m3u8\n#EXTINF:-1,Bez adresy\n",
        )
        // One station was imported, because the entry with no URL is skipped.
        assertEquals("Importováno 1 stanic.", ShadowToast.getTextOfLatestToast())
        val stored = appRepository().list().single()
        // The title is the file name without .m3u8, and the first import becomes the active
        // playlist.
        assertEquals("Zprávy" to 1, stored.title to stored.stationCount)
        assertEquals(stored.id, appPreferences().getString("active_playlist_id", null))
        compose.onNodeWithText("ČT24").assertExists()
        compose.onNodeWithText("Zprávy").assertExists()
    }

    @Test
    fun refusesAFileThatIsNotAnM3uPlaylist() {
        // The file is refused although its text starts with #EXTM3U, so the check rests on the
        // file's name or type rather than its content.
        ActivityScenario.launch(MainActivity::class.java).pick("notes.txt", "#EXTM3U\n")
        assertEquals("Vyber soubor .m3u nebo .m3u8.", ShadowToast.getTextOfLatestToast())
        assertTrue(appRepository().list().isEmpty())
    }

    @Test
    fun listsPlaylistsByTitleAndOpensOneThatComesBackOnTheNextStart() {
        appRepository().import("Sport.m3u", "#EXTM3U\n#EXTINF:-1,Sport 1\nhttps://tv.invalid/s.m3u8\n".toByteArray())
        val films = appRepository().import("Filmy.m3u", "#EXTM3U\n#EXTINF:-1,Film 1\nhttps://tv.invalid/f1.m3u8\n#EXTINF:-1,Film 2\nhttps://tv.invalid/f2.m3u8\n".toByteArray())
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Playlisty").performClick()
            val rows = compose.onAllNodesWithText("stanic", substring = true).fetchSemanticsNodes()
            // The first text of each row is the playlist title, and titles are listed in sorted
            // order.
            assertEquals(listOf("Filmy", "Sport"), rows.map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text })
            // On a playlist row, child 1 opens the playlist, and child 0 asks to delete it.
            compose.onNodeWithText("2 stanic", substring = true).onChildAt(1).performClick()
            // Opening a playlist saves its id asynchronously, so the test waits for it.
            compose.awaitUntil { appPreferences().getString("active_playlist_id", null) == films.id }
            compose.onNodeWithText("Film 2").assertExists()
        }
        // A new launch after the first scenario is closed must restore Filmy from
        // active_playlist_id.
        ActivityScenario.launch(MainActivity::class.java)
        compose.awaitUntil { compose.onAllNodesWithText("Film 1").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Filmy").assertExists()
    }

    @Test
    fun deletesTheActivePlaylistAfterConfirmation() {
        val sport = appRepository().import("Sport.m3u", "#EXTM3U\n#EXTINF:-1,Sport 1\nhttps://tv.invalid/s.m3u8\n".toByteArray())
        // Makes Sport the active playlist before launch, to show that deleting it also clears that
        // setting.
        appPreferences().edit().putString("active_playlist_id", sport.id).commit()
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Playlisty").performClick()
        compose.onNodeWithText("1 stanic", substring = true).onChildAt(0).performClick()
        compose.onNodeWithText("Smazat seznam").assertExists()
        // The confirmation names the playlist by its title.
        compose.onNodeWithText("Sport a jeho místní data budou odstraněna.").assertExists()
        compose.onNodeWithText("Smazat").performClick()
        compose.awaitUntil { appRepository().list().isEmpty() }
        // Deleting the active playlist removes its id from preferences instead of leaving a
        // dangling one.
        assertNull(appPreferences().getString("active_playlist_id", null))
        // The empty-state text appears exactly once.
        compose.onAllNodesWithText("Zatím žádný playlist").assertCountEquals(1)
    }
}
