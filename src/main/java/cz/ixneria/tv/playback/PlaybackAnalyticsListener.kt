/*
 * Receives ExoPlayer analytics callbacks, hands each event to the diagnostics tracker and then
 * posts a fresh tracker snapshot into Compose state on the main looper. Every override updates the
 * tracker before publishing, so the posted snapshot already includes that event. Track changes are
 * also mirrored into a separate state. The tracker is read on the main thread inside the posted
 * runnable, so the snapshot shows the tracker as it is when the runnable runs, not when it was
 * posted.
 */
package cz.ixneria.tv.playback

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import java.io.IOException

internal class PlaybackAnalyticsListener(
    private val diagnosticTracker: PlaybackDiagnosticsTracker,
    private val diagnostics: MutableState<PlaybackDiagnosticsSnapshot>,
    private val tracks: MutableState<Tracks?>,
) : AnalyticsListener {
    // The diagnostics snapshot is written to Compose state on the main thread.
    private fun publishDiagnostics(
        tracker: PlaybackDiagnosticsTracker,
        state: MutableState<PlaybackDiagnosticsSnapshot>,
    ) {
        // A new Handler is made on each call. Runnables posted to the main looper run in posting
        // order. When events come in a burst, each runnable reads the tracker as it is at that
        // moment, so several of them can publish the same later state.
        Handler(Looper.getMainLooper()).post {
            state.value = tracker.snapshot()
        }
    }

    override fun onPlaybackStateChanged(
        eventTime: AnalyticsListener.EventTime,
        state: Int,
    ) {
        diagnosticTracker.onPlaybackState(state)
        publishDiagnostics(diagnosticTracker, diagnostics)
    }

    override fun onRenderedFirstFrame(
        eventTime: AnalyticsListener.EventTime,
        output: Any,
        renderTimeMs: Long,
    ) {
        diagnosticTracker.onFirstVideoFrame()
        publishDiagnostics(diagnosticTracker, diagnostics)
    }

    override fun onBandwidthEstimate(
        eventTime: AnalyticsListener.EventTime,
        totalLoadTimeMs: Int,
        totalBytesLoaded: Long,
        bitrateEstimate: Long,
    ) {
        // Media3 gives the bitrate estimate in bits per second.
        diagnosticTracker.onBandwidthEstimate(bitrateEstimate)
        publishDiagnostics(diagnosticTracker, diagnostics)
    }

    override fun onVideoInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?,
    ) {
        diagnosticTracker.onVideoFormat(format)
        publishDiagnostics(diagnosticTracker, diagnostics)
    }

    override fun onAudioInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?,
    ) {
        diagnosticTracker.onAudioFormat(format)
        publishDiagnostics(diagnosticTracker, diagnostics)
    }

    override fun onTracksChanged(
        eventTime: AnalyticsListener.EventTime,
        newTracks: Tracks,
    ) {
        diagnosticTracker.onTracks(newTracks)
        // Compose state is updated on the main thread.
        Handler(Looper.getMainLooper()).post {
            tracks.value = newTracks
        }
        publishDiagnostics(diagnosticTracker, diagnostics)
    }

    override fun onAudioEnabled(
        eventTime: AnalyticsListener.EventTime,
        counters: DecoderCounters,
    ) {
        // The audio renderer flag goes true here and back to false in onAudioDisabled.
        diagnosticTracker.onAudioRenderer(true)
        publishDiagnostics(diagnosticTracker, diagnostics)
    }

    override fun onAudioDisabled(
        eventTime: AnalyticsListener.EventTime,
        counters: DecoderCounters,
    ) {
        diagnosticTracker.onAudioRenderer(false)
        publishDiagnostics(diagnosticTracker, diagnostics)
    }

    override fun onAudioUnderrun(
        eventTime: AnalyticsListener.EventTime,
        bufferSize: Int,
        bufferSizeMs: Long,
        elapsedSinceLastFeedMs: Long,
    ) {
        diagnosticTracker.onAudioUnderrun()
        publishDiagnostics(diagnosticTracker, diagnostics)
    }

    override fun onLoadError(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean,
    ) {
        // The failed load's data type is turned into a stage by loadFailureStage before it reaches
        // the tracker. wasCanceled is not checked, so canceled loads are recorded too.
        diagnosticTracker.onLoadError(loadFailureStage(mediaLoadData.dataType))
        publishDiagnostics(diagnosticTracker, diagnostics)
    }

    override fun onPlayerError(
        eventTime: AnalyticsListener.EventTime,
        error: PlaybackException,
    ) {
        // The second value is the simple class name of the wrapped cause when there is one. If
        // there is no cause, it is the exception's own class name, so a network IOException inside
        // the error reports that IOException subclass instead.
        diagnosticTracker.onPlaybackError(
            error.errorCodeName,
            error.cause?.javaClass?.simpleName ?: error.javaClass.simpleName,
        )
        publishDiagnostics(diagnosticTracker, diagnostics)
    }

    override fun onVolumeChanged(
        eventTime: AnalyticsListener.EventTime,
        volume: Float,
    ) {
        // Player volume in media3 ranges from 0 to 1.
        diagnosticTracker.onVolume(volume)
        publishDiagnostics(diagnosticTracker, diagnostics)
    }
}
