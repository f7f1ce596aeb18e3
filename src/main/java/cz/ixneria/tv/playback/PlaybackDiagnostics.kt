/*
 * Turns Media3 player events into the figures of a playback diagnostics panel, and maps stream
 * types, error codes and load data types to short Czech labels. The tracker holds one snapshot and
 * replaces it with a copy on each event. onStreamType restarts the startup timers. onPlaybackState
 * derives startup and rebuffer times from the injected clock. The format, track, bandwidth, error
 * and volume hooks overwrite or count their own fields. snapshot() is the read side.
 */
package cz.ixneria.tv.playback

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import java.util.Locale

/**
 * Only the newest 12 state names are kept, so the history stays bounded however long playback
 * runs.
 */
private const val MAX_STATE_TRANSITIONS = 12

/**
 * Matching ignores case. An unknown type is shown as given but cut to 32 characters, so a
 * 40-character string keeps its first 32.
 */
fun diagnosticStreamTypeLabel(type: String): String = when (type.uppercase(Locale.ROOT)) {
    "HLS" -> "HLS"
    "DASH" -> "DASH"
    "PROGRESSIVE" -> "progresivní / TS"
    else -> type.take(32)
}

/**
 * Branches are tried in order, so a code that starts with ERROR_CODE_IO_ is labelled as network
 * even if it also contains DECODER.
 */
fun playbackErrorStage(code: String): String = when {
    code.startsWith("ERROR_CODE_IO_", ignoreCase = true) -> "síť / HTTP"
    code.startsWith("ERROR_CODE_PARSING_", ignoreCase = true) -> "manifest / kontejner"
    code.contains("DECODER", ignoreCase = true) ||
        code.contains("AUDIO_TRACK_INIT", ignoreCase = true) -> "dekodér / zvuková stopa"
    else -> "přehrávač"
}

/**
 * Any type other than a manifest or a media segment gets the generic label.
 */
fun loadFailureStage(dataType: Int): String = when (dataType) {
    C.DATA_TYPE_MANIFEST -> "manifest"
    C.DATA_TYPE_MEDIA -> "mediální segment"
    else -> "síťová data"
}

/**
 * Collects the figures of the diagnostics panel from the player's events. Times are measured from
 * onStreamType, the start of a stream; a return to buffering after the first READY is a rebuffer.
 */
internal class PlaybackDiagnosticsTracker(private val clock: () -> Long = SystemClock::elapsedRealtime) {
    /**
     * Replaced rather than mutated on each event, so a snapshot object handed out earlier keeps
     * its values.
     */
    private var data = PlaybackDiagnosticsSnapshot()
    /**
     * Set at construction, so any timing taken before the first onStreamType counts from when the
     * tracker was made.
     */
    private var streamStartMs = clock()
    /**
     * Non-null only while a rebuffer is open, and then holds the clock value at which it began.
     */
    private var rebufferStartMs: Long? = null

    /**
     * Clearing both startup fields and the rebuffer start lets the next READY and the next first
     * frame be measured afresh for the new stream.
     */
    fun onStreamType(type: String?) {
        data = data.copy(
            streamType = type?.let(::diagnosticStreamTypeLabel) ?: "Neznámý",
            startupToReadyMs = null,
            firstVideoFrameMs = null,
        )
        streamStartMs = clock()
        rebufferStartMs = null
    }

    fun onPlaybackState(state: Int) {
        val now = clock()
        // Any state code other than these three is shown as IDLE.
        val name = when (state) {
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_READY -> "READY"
            Player.STATE_ENDED -> "ENDED"
            else -> "IDLE"
        }
        // Read before the updates below, so each branch sees the rebuffer state as it was when the
        // event arrived.
        val rebufferStart = rebufferStartMs
        data = data.copy(playbackState = name, stateTransitions = (data.stateTransitions + name).takeLast(MAX_STATE_TRANSITIONS))
        // Only the first READY since the stream start sets the startup time: a start at 1000 and
        // READY at 3500 gives 2500 ms.
        if (state == Player.STATE_READY && data.startupToReadyMs == null) {
            data = data.copy(startupToReadyMs = now - streamStartMs)
        } else if (state == Player.STATE_BUFFERING && data.startupToReadyMs != null && rebufferStart == null) {
            rebufferStartMs = now
            data = data.copy(rebufferCount = data.rebufferCount + 1)
        } else if (state != Player.STATE_BUFFERING && rebufferStart != null) {
            rebufferStartMs = null
            data = data.copy(totalRebufferMs = data.totalRebufferMs + now - rebufferStart)
        }
    }

    fun onFirstVideoFrame() {
        // Later calls keep the first value until onStreamType clears it.
        if (data.firstVideoFrameMs == null) data = data.copy(firstVideoFrameMs = clock() - streamStartMs)
    }

    fun onBandwidthEstimate(bitsPerSecond: Long) {
        data = data.copy(estimatedBandwidthBps = bitsPerSecond)
    }

    /**
     * The codec string is preferred, falling back to the sample MIME type.
     */
    fun onVideoFormat(format: Format) {
        data = data.copy(
            videoCodec = format.codecs ?: format.sampleMimeType,
            videoWidth = format.width.known(),
            videoHeight = format.height.known(),
            videoBitrate = format.bitrate.known(),
        )
    }

    fun onAudioFormat(format: Format) {
        data = data.copy(
            audioCodec = format.codecs ?: format.sampleMimeType,
            audioChannels = format.channelCount.known(),
            audioSampleRate = format.sampleRate.known(),
        )
    }

    /**
     * Tracks are summed over every group of each type, with support and selection checked per
     * track. For example, audio groups of 2 and 1 tracks with one unsupported give 2 supported of
     * 3.
     */
    fun onTracks(tracks: Tracks) {
        val video = tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
        val audio = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        data = data.copy(
            supportedVideoTracks = video.sumOf { group -> (0 until group.length).count(group::isTrackSupported) },
            totalVideoTracks = video.sumOf { it.length },
            supportedAudioTracks = audio.sumOf { group -> (0 until group.length).count(group::isTrackSupported) },
            totalAudioTracks = audio.sumOf { it.length },
            selectedAudioTracks = audio.sumOf { group -> (0 until group.length).count(group::isTrackSelected) },
        )
    }

    fun onAudioRenderer(enabled: Boolean) {
        data = data.copy(audioRendererEnabled = enabled)
    }

    fun onAudioUnderrun() {
        data = data.copy(audioUnderruns = data.audioUnderruns + 1)
    }

    fun onLoadError(stage: String) {
        // Each failure adds one, and only the most recent stage is kept.
        data = data.copy(loadErrors = data.loadErrors + 1, lastLoadStage = stage)
    }

    fun onPlaybackError(code: String, type: String) {
        data = data.copy(playbackErrorCode = code, playbackErrorType = type)
    }

    fun onVolume(volume: Float) {
        data = data.copy(audioVolume = volume)
    }

    /** The figures now; currentRebufferMs counts a rebuffer still in progress. */
    fun snapshot(): PlaybackDiagnosticsSnapshot = data.copy(currentRebufferMs = rebufferStartMs?.let { clock() - it } ?: 0L)

    /**
     * Format.NO_VALUE becomes null, so unknown sizes, rates and bitrates show as absent rather
     * than as that sentinel number.
     */
    private fun Int.known(): Int? = takeIf { it != Format.NO_VALUE }
}
