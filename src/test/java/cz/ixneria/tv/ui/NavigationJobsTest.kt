/*
 * Robolectric tests that launch MainActivity with one imported three-station playlist and check
 * bottom navigation, filtering stations with chips and the search field, the intent a station
 * click starts, settings that persist across recreation, and the chain of back presses. The app
 * opens the playlist at start because it is the only one stored, so every test begins on its
 * station list. The class runs in Robolectric's native graphics mode, and the theme test reads the
 * activity's background through backgroundLuminance.
 */
package cz.ixneria.tv.ui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import cz.ixneria.tv.MainActivity
import cz.ixneria.tv.appComposeRule
import cz.ixneria.tv.appPreferences
import cz.ixneria.tv.appRepository
import cz.ixneria.tv.backgroundLuminance
import cz.ixneria.tv.playback.PlayerActivity
import cz.ixneria.tv.screenTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Navigation, station browsing, settings and back in IxneriaTvApp, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NavigationJobsTest {
    @get:Rule
    val compose = appComposeRule()

    /**
     * One station for each case: a named group with an .m3u8 URL, a blank group with an .mpd URL,
     * and a URL with no extension.
     */
    private val playlist = "#EXTM3U\n" +
        "#EXTINF:-1 group-title=\"Zprávy\",ČT24\nhttps://tv.invalid/ct24.m3u8\n" +
        "#EXTINF:-1 group-title=\" \",Nova\nhttps://tv.invalid/nova.mpd\n" +
        "#EXTINF:-1 group-title=\"Sport\",Sport 1\nhttps://tv.invalid/sport\n"

    /** Stores the playlist; being the only one, the app opens it at the start. */
    private fun launchWithPlaylist(): ActivityScenario<MainActivity> {
        appRepository().import("Moje TV.m3u", playlist.toByteArray())
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Requiring the Checkbox role picks the filter chip rather than a station row or tab with the
     * same text.
     */
    private fun chip(text: String) = compose.onNode(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox))

    @Test
    fun bottomNavigationSwitchesBetweenStationsPlaylistsAndSettings() {
        launchWithPlaylist()
        // The playlist title comes from the file name without its extension.
        compose.onNodeWithText("Moje TV").assertExists()
        compose.onNodeWithText("ČT24").assertExists()
        compose.onNodeWithText("Playlisty").performClick()
        compose.onNodeWithText("Playlisty").assertIsSelected()
        // The playlist row shows the station count.
        compose.onNodeWithText("3 stanic", substring = true).assertExists()
        compose.onNodeWithText("Nastavení").performClick()
        compose.onNodeWithText("Předvolená kvalita videa").assertExists()
        // Returning to "Televize" shows the station list of the still-open playlist again.
        compose.onNodeWithText("Televize").performClick()
        compose.onNodeWithText("ČT24").assertExists()
        // This button closes the open playlist and shows the list of playlists instead of its
        // stations.
        compose.onNodeWithContentDescription("Back to playlists").performClick()
        compose.onNodeWithText("3 stanic", substring = true).assertExists()
        compose.onNodeWithText("ČT24").assertDoesNotExist()
    }

    @Test
    fun browsesStationsBySearchAndGroupAndOpensOne() {
        val scenario = launchWithPlaylist()
        compose.onNodeWithText("3 stanic").assertExists()
        chip("Bez kategorie").performClick()
        // Only station names are kept from the screen texts, so chip labels and other text don't
        // count. Only Nova has the blank group.
        assertEquals(listOf("Nova"), compose.screenTexts().filter { it in setOf("ČT24", "Nova", "Sport 1") })
        chip("Vše").performClick()
        // The search field is the node that accepts text input. "zpr" finds ČT24 through its group
        // "Zprávy".
        compose.onNode(hasSetTextAction()).performTextReplacement("zpr")
        assertEquals(listOf("ČT24"), compose.screenTexts().filter { it in setOf("ČT24", "Nova", "Sport 1") })
        compose.onNode(hasSetTextAction()).performTextReplacement("xyz")
        compose.onNodeWithText("Žádná stanice neodpovídá filtru.").assertExists()
        // The field stays on screen when nothing matches, so the query can still be cleared.
        compose.onNode(hasSetTextAction()).assertExists()
        // Clearing the query with "Vše" selected shows every station again, so Nova can be
        // clicked.
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        compose.onNodeWithText("Nova").performClick()
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(PlayerActivity::class.java.name, started.component?.className)
            assertEquals("https://tv.invalid/nova.mpd", started.getStringExtra("imported_stream_url"))
            assertEquals("Nova", started.getStringExtra("imported_stream_name"))
            // The .mpd URL is mapped to the DASH MIME type and DASH stream type when the intent is
            // built.
            assertEquals("application/dash+xml", started.getStringExtra("imported_stream_mime"))
            assertEquals("DASH", started.getStringExtra("imported_stream_type"))
        }
    }

    @Test
    fun settingsChangeTheQualityAndThemeAtOnceAndKeepThem() {
        val scenario = launchWithPlaylist()
        compose.waitForIdle()
        // The dark theme is on by default, so the background is nearly black.
        scenario.onActivity { assertTrue(it.backgroundLuminance() < 0.2f) }
        compose.onNodeWithText("Nastavení").performClick()
        // Only one row shows the check mark, and it must carry the label of the selected quality;
        // "Automatická" is the default.
        compose.onNodeWithText("✓").assert(hasText("Automatická"))
        compose.onNodeWithText("HD · max. 720p").performClick()
        compose.onNodeWithText("✓").assert(hasText("HD · max. 720p"))
        // The theme switch is the only toggleable node, and it lies below the visible part of the
        // settings.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        assertEquals("720", appPreferences().getString("video_quality_mode", null))
        // The switch turned the dark theme off and saved false; true is passed only as the default
        // for a missing key.
        assertFalse(appPreferences().getBoolean("dark_theme", true))
        // Recreating the activity rereads the saved settings, so light background and 720p must
        // both survive it.
        scenario.recreate()
        compose.waitForIdle()
        scenario.onActivity { assertTrue(it.backgroundLuminance() > 0.8f) }
        compose.onNodeWithText("✓").assert(hasText("HD · max. 720p"))
    }

    private fun ActivityScenario<MainActivity>.pressBack() {
        // Lets pending recomposition settle before the back press goes through the activity's
        // dispatcher.
        compose.waitForIdle()
        onActivity { it.onBackPressedDispatcher.onBackPressed() }
    }

    @Test
    fun backLeavesASubScreenThenClearsTheSelectionThenLeavesTheApp() {
        val scenario = launchWithPlaylist()
        // Read before the back presses, to show that leaving the station list does not change the
        // saved active playlist.
        val activeId = appPreferences().getString("active_playlist_id", null)
        compose.onNodeWithText("Nastavení").performClick()
        scenario.pressBack()
        compose.onNodeWithText("ČT24").assertExists()
        // The second press closes the open playlist and returns to the list of playlists.
        scenario.pressBack()
        compose.onNodeWithText("3 stanic", substring = true).assertExists()
        compose.onNodeWithText("ČT24").assertDoesNotExist()
        assertEquals(activeId, appPreferences().getString("active_playlist_id", null))
        // With nothing left to leave, the third press finishes the activity.
        scenario.pressBack()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }
}
