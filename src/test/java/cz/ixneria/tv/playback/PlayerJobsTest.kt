/*
 * Drives PlayerActivity under Robolectric, either started from MainActivity's station list or
 * launched straight with the four stream extras, and checks the loaded media item, the failure and
 * diagnostics screens, the quality and audio menus, and the diagnostics panel. Tests that need
 * tracks go through launchPlayerWithTracks, which stops the real player and then hands a fixed
 * Tracks value to the player's analytics collector. This lets the menus see two video heights and
 * two audio groups without any network. The activity's private player is read by reflection, and
 * scenarios registered with closedAfterTest are all closed after each test.
 */
package cz.ixneria.tv.playback

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ActivityScenario
import cz.ixneria.tv.MainActivity
import cz.ixneria.tv.appComposeRule
import cz.ixneria.tv.appContext
import cz.ixneria.tv.appPreferences
import cz.ixneria.tv.appRepository
import cz.ixneria.tv.awaitUntil
import cz.ixneria.tv.screenTexts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Playing a station in PlayerActivity: the stream, its qualities and audio tracks, diagnostics. */
@RunWith(RobolectricTestRunner::class)
class PlayerJobsTest {
    @get:Rule
    val compose = appComposeRule()

    /**
     * Filled by closedAfterTest and emptied only by closing each entry in closeActivities; a
     * scenario launched without it must be closed by its test.
     */
    private val launched = mutableListOf<ActivityScenario<*>>()

    /**
     * Returns the same scenario, so a call can be chained straight onto ActivityScenario.launch.
     */
    private fun <A : android.app.Activity> ActivityScenario<A>.closedAfterTest() = also { launched += it }

    /** A player left running keeps its spinner animating, and the next test's Compose never idles. */
    @After
    fun closeActivities() = launched.forEach { it.close() }

    // Hosts under .invalid never resolve, so the stream fails the same way on every machine.
    private val stream = "https://tv.invalid/ct24/index.m3u8"

    /**
     * Reflection on the declared field named "player"; if that field is renamed, getDeclaredField
     * throws NoSuchFieldException and every test here fails.
     */
    private val PlayerActivity.player: ExoPlayer
        get() = PlayerActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(this) as ExoPlayer

    /**
     * PlayerActivity as openStation starts it, its player stopped so that the test alone drives its
     * events; the player has reported the test's tracks.
     */
    private fun launchPlayerWithTracks(): ExoPlayer {
        // The same four extras that a station click puts on its intent, as NavigationJobsTest
        // checks, so this launch skips MainActivity.
        val intent = Intent(appContext, PlayerActivity::class.java)
            .putExtra("imported_stream_url", stream)
            .putExtra("imported_stream_name", "ČT24")
            .putExtra("imported_stream_mime", "application/x-mpegURL")
            .putExtra("imported_stream_type", "HLS")
        lateinit var player: ExoPlayer
        // onActivity runs its block before returning, so player is assigned before the next lines
        // use it.
        ActivityScenario.launch<PlayerActivity>(intent).closedAfterTest().onActivity { player = it.player }
        compose.waitForIdle()
        // Stops the player before the tracks are injected, so that the failing stream can't report
        // its own tracks or error over the test's.
        player.stop()
        // Calling the collector's listener method directly delivers the fixed tracks as if the
        // player had reported them.
        player.analyticsCollector.onTracksChanged(tracks)
        return player
    }

    /**
     * The codec string and the 5_000_000 b/s average bitrate come back in the diagnostics line as
     * "avc1.64001F 1920×1080 · 5000 kb/s" (5_000_000 / 1000).
     */
    private fun video(width: Int, height: Int) =
        Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setCodecs("avc1.64001F").setWidth(width).setHeight(height).setAverageBitrate(5_000_000).build()

    /**
     * The language and channel count are what the audio menu shows, e.g. "en · 6 kan.", followed
     * by the subtype of the AAC MIME type.
     */
    private fun audio(language: String, channels: Int) =
        Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setLanguage(language).setChannelCount(channels).setSampleRate(48_000).build()

    /**
     * Kept as fields so the audio test can compare the chosen override's group with english by
     * equality.
     */
    private val czech = TrackGroup(audio("cs", 2))
    private val english = TrackGroup(audio("en", 6))
    /**
     * Video offers 1080p (selected) and 720p (not selected), both handled, but no 480p. Czech
     * audio is selected and English is handled but not selected.
     */
    private val tracks = Tracks(
        listOf(
            Tracks.Group(TrackGroup(video(1920, 1080), video(1280, 720)), true, intArrayOf(C.FORMAT_HANDLED, C.FORMAT_HANDLED), booleanArrayOf(true, false)),
            Tracks.Group(czech, false, intArrayOf(C.FORMAT_HANDLED), booleanArrayOf(true)),
            Tracks.Group(english, false, intArrayOf(C.FORMAT_HANDLED), booleanArrayOf(false)),
        ),
    )

    @Test
    fun opensTheChosenStationAndShowsWhyItCannotPlay() {
        // A one-station playlist whose only URL is the unresolvable stream.
        appRepository().import("TV.m3u", "#EXTM3U\n#EXTINF:-1,ČT24\n$stream\n".toByteArray())
        val main = ActivityScenario.launch(MainActivity::class.java).closedAfterTest()
        compose.onNodeWithText("ČT24").performClick()
        lateinit var intent: Intent
        // Robolectric records a started activity instead of opening it, so the intent is fetched
        // here and launched by hand on the next line.
        main.onActivity { intent = shadowOf(it).nextStartedActivity }
        // Not registered with closedAfterTest, because the test closes it itself and then checks
        // that the player was released.
        val scenario = ActivityScenario.launch<PlayerActivity>(intent)
        lateinit var player: ExoPlayer
        scenario.onActivity { player = it.player }
        assertEquals(stream, player.currentMediaItem?.localConfiguration?.uri.toString())
        // The playlist line has no MIME type, so the M3U8 type was derived for the .m3u8 URL.
        assertEquals(MimeTypes.APPLICATION_M3U8, player.currentMediaItem?.localConfiguration?.mimeType)
        compose.onNodeWithText("LIVE").assertExists()
        compose.onNodeWithContentDescription("Přehrát").assertExists()
        // Any node carrying progress-bar semantics: the loading indicator shown before the
        // failure.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).assertExists()
        // Waits up to 30 seconds, because the failure arrives only after the .invalid host fails
        // to resolve.
        compose.awaitUntil(30_000) { "Vysílání není dostupné" in compose.screenTexts() }
        compose.onNodeWithText("Přehrávání není dostupné", substring = true).assertExists()
        compose.onNodeWithText("Znovu").assertExists()
        compose.onNodeWithText("Diagnostika").performClick()
        compose.onNodeWithText("fáze manifest", substring = true).assertExists()
        // One back press does not finish the activity by itself; the activity is finishing only
        // after "Zpět" is then clicked.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Zpět").performClick()
        scenario.onActivity { assertTrue(it.isFinishing) }
        scenario.close()
        // Closing destroys the activity, and its player must be released by then.
        assertTrue(player.isReleased)
    }

    @Test
    fun qualityMenuOffersTheStreamsQualitiesAndAudioMenuItsTracks() {
        val player = launchPlayerWithTracks()
        compose.onNodeWithText("Kvalita").performClick()
        // The labels come from the injected heights, so 1080p and 720p are offered and 480p is
        // not.
        compose.onNodeWithText("Full HD · max. 1080p").assertExists()
        compose.onNodeWithText("SD · max. 480p").assertDoesNotExist()
        compose.onNodeWithText("HD · max. 720p").performClick()
        assertEquals(720, player.trackSelectionParameters.maxVideoHeight)
        // Choosing a quality both limits the player and saves the height as a string under
        // video_quality_mode.
        assertEquals("720", appPreferences().getString("video_quality_mode", null))
        compose.onNodeWithText("Zvuk").performClick()
        compose.onNodeWithText("cs · 2 kan. · mp4a-latm").assertExists()
        compose.onNodeWithText("en · 6 kan. · mp4a-latm").performClick()
        // Exactly one override exists, and it targets the English group.
        assertEquals(english, player.trackSelectionParameters.overrides.values.single().mediaTrackGroup)
    }

    @Test
    fun aSavedQualityTheStreamLacksFallsBackToAutomaticWithANotice() {
        // commit rather than apply, so the value is on disk before the activity reads it.
        appPreferences().edit().putString("video_quality_mode", "480").commit()
        val player = launchPlayerWithTracks()
        compose.onNodeWithText("Tento stream nenabízí více podporovaných kvalit; použita automatická volba.").assertExists()
        // Int.MAX_VALUE means no height limit, which is automatic selection.
        assertEquals(Int.MAX_VALUE, player.trackSelectionParameters.maxVideoHeight)
        // The saved choice is kept, so it still applies to a stream that offers 480p.
        assertEquals("480", appPreferences().getString("video_quality_mode", null))
    }

    @Test
    fun diagnosticsPanelShowsFiguresFromThePlaybackEvents() {
        launchPlayerWithTracks().analyticsCollector.run {
            onVideoInputFormatChanged(video(1920, 1080), null)
            onAudioInputFormatChanged(audio("cs", 2), null)
            // Elapsed 1_000 ms, 1_000_000 bytes and a bitrate estimate of 8_000_000 b/s, shown as
            // "8 Mb/s" (8_000_000 / 1_000_000).
            onBandwidthSample(1_000, 1_000_000, 8_000_000)
            // Buffer size 4096, 20 ms buffered, 100 ms since the last feed; one underrun, counted
            // as "výpadky 1".
            onAudioUnderrun(4096, 20, 100)
        }
        compose.onNodeWithContentDescription("Zobrazit diagnostiku").performClick()
        compose.onNodeWithText("Zdroj HLS").assertExists()
        compose.onNodeWithText("Obraz avc1.64001F 1920×1080 · 5000 kb/s").assertExists()
        compose.onNodeWithText("Pásmo 8 Mb/s").assertExists()
        // performScrollTo fails when no node matches, so it also checks that these rows lower in
        // the panel exist.
        compose.onNodeWithText("Stopy video 2/2, audio 1/2 podporovaných").performScrollTo()
        compose.onNodeWithText("Zvukový renderer neaktivní · výpadky 1").performScrollTo()
        // The panel's close button, drawn over the controls' button that now has the same label.
        compose.onAllNodesWithContentDescription("Zavřít diagnostiku").onLast().performClick()
        // The panel's title is gone, so the panel itself closed.
        compose.onNodeWithText("Diagnostika přehrávání").assertDoesNotExist()
    }
}
