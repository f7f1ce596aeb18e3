/*
 * Holds one immutable reading of player diagnostics: stream type, state history, startup and
 * rebuffer timings, bandwidth estimate, track formats, track support counts and error details,
 * with defaults that describe an idle player that has measured nothing yet.
 */
package cz.ixneria.tv.playback

/**
 * Nullable fields stay null until a value is known, while counters and durations start at zero; as
 * a data class, an updated reading comes from copy with only the changed fields.
 */
data class PlaybackDiagnosticsSnapshot(
    val streamType: String = "Neznámý",
    val playbackState: String = "IDLE",
    val stateTransitions: List<String> = emptyList(),
    val startupToReadyMs: Long? = null,
    val firstVideoFrameMs: Long? = null,
    val rebufferCount: Int = 0,
    val totalRebufferMs: Long = 0,
    val currentRebufferMs: Long = 0,
    val estimatedBandwidthBps: Long? = null,
    val videoCodec: String? = null,
    val videoWidth: Int? = null,
    val videoHeight: Int? = null,
    val videoBitrate: Int? = null,
    val audioCodec: String? = null,
    val audioChannels: Int? = null,
    val audioSampleRate: Int? = null,
    val supportedVideoTracks: Int = 0,
    val totalVideoTracks: Int = 0,
    val supportedAudioTracks: Int = 0,
    val totalAudioTracks: Int = 0,
    val selectedAudioTracks: Int = 0,
    val audioRendererEnabled: Boolean = false,
    val audioUnderruns: Int = 0,
    val loadErrors: Int = 0,
    val lastLoadStage: String? = null,
    val playbackErrorCode: String? = null,
    val playbackErrorType: String? = null,
    val audioVolume: Float = 1f
)
