/*
 * Checks the rules beneath playback without a running player: the diagnostics tracker's timings,
 * counts and history; the audio status text; which quality modes the video variants allow; and how
 * SafeHttpDataSource refuses non-public hosts and serves a byte range when the server ignores
 * Range. The tracker reads time through a lambda over now, so each test sets exact times by hand.
 */
package cz.ixneria.tv.playback

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.datasource.DataSpec
import cz.ixneria.tv.playlist.SafeHttpDataSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.sun.net.httpserver.HttpServer
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.net.URI

/** The rules under playback: diagnostics figures, the quality modes, the audio status, safe streams. */
@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest {
    private var now = 1_000L
    private val tracker = PlaybackDiagnosticsTracker { now }

    @Test
    fun trackerTimesStartupFirstFrameAndRebuffers() {
        tracker.onStreamType("PROGRESSIVE")
        now += 300
        tracker.onPlaybackState(Player.STATE_BUFFERING)
        now += 1_200
        tracker.onPlaybackState(Player.STATE_READY)
        now += 100
        tracker.onFirstVideoFrame()
        now += 5_000
        // Buffering after READY counts as a rebuffer. Mid-stall, the snapshot shows its running
        // 700 ms; once READY returns, that time moves into the total with a count of one.
        tracker.onPlaybackState(Player.STATE_BUFFERING)
        now += 700
        assertEquals(700L, tracker.snapshot().currentRebufferMs)
        tracker.onPlaybackState(Player.STATE_READY)
        val data = tracker.snapshot()
        assertEquals("progresivní / TS", data.streamType)
        // Startup counts from onStreamType at 1 000: READY at 2 500 gives 1 500 ms, and the first
        // frame at 2 600 gives 1 600 ms.
        assertEquals(1_500L to 1_600L, data.startupToReadyMs to data.firstVideoFrameMs)
        assertEquals(Triple(1, 700L, 0L), Triple(data.rebufferCount, data.totalRebufferMs, data.currentRebufferMs))
        assertEquals(listOf("BUFFERING", "READY", "BUFFERING", "READY"), data.stateTransitions)
    }

    @Test
    fun trackerKeepsTheLastTwelveStateTransitions() {
        // Sixteen transitions plus ENDED make 17, and only the last 12 are kept.
        repeat(8) {
            tracker.onPlaybackState(Player.STATE_BUFFERING)
            tracker.onPlaybackState(Player.STATE_READY)
        }
        tracker.onPlaybackState(Player.STATE_ENDED)
        val transitions = tracker.snapshot().stateTransitions
        assertEquals(12, transitions.size)
        assertEquals("ENDED", transitions.last())
        assertEquals("ENDED", tracker.snapshot().playbackState)
    }

    @Test
    fun trackerCountsTracksFormatsAndErrors() {
        val video = Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setWidth(1280).setHeight(720).build()
        val audio = Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AC3).setChannelCount(6).build()
        // Video has a handled, selected 720p H.264 track and a 2160p one that exceeds
        // capabilities. Audio has one unselected 6-channel AC-3 track with an unsupported subtype.
        // Only handled tracks count as supported.
        tracker.onTracks(
            Tracks(
                listOf(
                    Tracks.Group(TrackGroup(video, video.buildUpon().setWidth(3840).setHeight(2160).build()), true, intArrayOf(C.FORMAT_HANDLED, C.FORMAT_EXCEEDS_CAPABILITIES), booleanArrayOf(true, false)),
                    Tracks.Group(TrackGroup(audio), false, intArrayOf(C.FORMAT_UNSUPPORTED_SUBTYPE), booleanArrayOf(false)),
                ),
            ),
        )
        tracker.onVideoFormat(video)
        tracker.onAudioFormat(audio)
        // Both errors are counted, and the stage kept is the last one's, the media segment.
        tracker.onLoadError(loadFailureStage(C.DATA_TYPE_MANIFEST))
        tracker.onLoadError(loadFailureStage(C.DATA_TYPE_MEDIA))
        tracker.onPlaybackError("ERROR_CODE_DECODER_INIT_FAILED", "MediaCodecDecoderException")
        val data = tracker.snapshot()
        assertEquals(listOf(1, 2, 0, 1, 0), listOf(data.supportedVideoTracks, data.totalVideoTracks, data.supportedAudioTracks, data.totalAudioTracks, data.selectedAudioTracks))
        // Format fields left unset, such as bitrate and sample rate, come back as null.
        assertEquals(Triple(MimeTypes.VIDEO_H264, 1280, null), Triple(data.videoCodec, data.videoWidth, data.videoBitrate))
        assertEquals(6 to null, data.audioChannels to data.audioSampleRate)
        assertEquals(2 to "mediální segment", data.loadErrors to data.lastLoadStage)
        assertEquals("ERROR_CODE_DECODER_INIT_FAILED", data.playbackErrorCode)
        assertEquals("Zařízení nepodporuje žádnou nalezenou zvukovou stopu.", audioTrackStatus(data))
    }

    @Test
    fun audioStatusNamesTheFirstMissingCondition() {
        // The status names the first missing condition: first any audio track, then a selected
        // supported one.
        val none = PlaybackDiagnosticsSnapshot()
        assertEquals("Zvuková stopa nebyla ve streamu nalezena.", audioTrackStatus(none))
        assertEquals("Není vybraná podporovaná zvuková stopa.", audioTrackStatus(none.copy(totalAudioTracks = 2, supportedAudioTracks = 1)))
        assertEquals("Podporovaná zvuková stopa je vybraná.", audioTrackStatus(none.copy(totalAudioTracks = 2, supportedAudioTracks = 1, selectedAudioTracks = 1)))
    }

    @Test
    fun qualityModesFollowTheSupportedVariants() {
        val fullHd = VideoVariant(1920, 1080, true)
        val hd = VideoVariant(1280, 720, true)
        // Supported variants give one mode per size after AUTOMATIC, with duplicates dropped. In
        // the second list only AUTOMATIC is offered, even though a supported 1080p variant is
        // present.
        assertEquals(listOf(VideoQuality.AUTOMATIC, VideoQuality.FULL_HD, VideoQuality.HD), availableVideoQualityModes(listOf(fullHd, hd, hd)))
        assertEquals(listOf(VideoQuality.AUTOMATIC), availableVideoQualityModes(listOf(fullHd, hd.copy(supported = false), VideoVariant(0, 0, true))))
        // AUTOMATIC allows any variant, even an unsupported 2160p one. A fixed mode needs a
        // supported variant no larger than its size.
        assertTrue(videoVariantWithin(VideoVariant(3840, 2160, false), VideoQuality.AUTOMATIC))
        assertTrue(videoVariantWithin(hd, VideoQuality.HD))
        assertFalse(videoVariantWithin(fullHd, VideoQuality.HD))
        assertFalse(videoVariantWithin(hd.copy(supported = false), VideoQuality.FULL_HD))
    }

    @Test
    fun safeDataSourceRefusesLocalPrivateAndUnresolvableHostsWithoutConnecting() {
        // A loopback IP, localhost and an unresolvable .invalid host all fail with the same
        // message. accept() timing out shows that no attempt reached the socket.
        ServerSocket(0).use { socket ->
            socket.soTimeout = 200
            listOf(
                "http://127.0.0.1:${socket.localPort}/live.m3u8",
                "http://localhost:${socket.localPort}/live.m3u8",
                "https://tv.invalid/live.m3u8",
            ).forEach { url ->
                val error = assertThrows(IOException::class.java) { SafeHttpDataSource().open(DataSpec(Uri.parse(url))) }
                // url is the assertion message, so a failure names its case.
                assertEquals(url, "Stream URL není bezpečná.", error.message)
            }
            assertThrows(SocketTimeoutException::class.java) { socket.accept() }
        }
    }

    @Test
    fun safeDataSourceStartsAtThePositionWhenTheServerIgnoresTheRange() {
        val body = ByteArray(100) { it.toByte() }
        // Answers every request with 200 and the whole 100-byte body, ignoring any Range header.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // The stream's public host is reached through a proxy on this machine, which answers 200.
        val systemProxies = ProxySelector.getDefault()
        // All traffic goes through this local proxy, so a public address passes the host check
        // while the bytes come from the local server. The finally block restores the default
        // selector.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, server.address))
            override fun connectFailed(uri: URI, address: SocketAddress, error: IOException) = Unit
        })
        try {
            val source = SafeHttpDataSource()
            // Position 10, length unset: against a full 200 response the source skips 10 bytes
            // itself and reports 90 left. The read then returns bytes 10 to 14.
            assertEquals(90L, source.open(DataSpec(Uri.parse("http://192.88.99.1/live.ts"), 10, C.LENGTH_UNSET.toLong())))
            val read = ByteArray(5)
            assertEquals(5, source.read(read, 0, 5))
            assertEquals(body.copyOfRange(10, 15).toList(), read.toList())
            source.close()
            // Position 20, length 3: open reports 3, a 5-byte read gets only bytes 20 to 22, and
            // the next read ends the input, even though the server sent all 100.
            assertEquals(3L, source.open(DataSpec(Uri.parse("http://192.88.99.1/live.ts"), 20, 3)))
            assertEquals(3, source.read(read, 0, 5))
            assertEquals(C.RESULT_END_OF_INPUT, source.read(read, 3, 2))
            assertEquals(body.copyOfRange(20, 23).toList(), read.take(3))
            source.close()
        } finally {
            ProxySelector.setDefault(systemProxies)
            server.stop(0)
        }
    }
}
