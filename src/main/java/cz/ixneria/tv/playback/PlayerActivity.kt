/*
 * Plays a live stream full screen with ExoPlayer and Compose-drawn controls. PlayerActivity reads
 * the stream extras and hosts FullscreenPlayer. FullscreenPlayer builds one player, passes it back
 * through onPlayerCreated so the activity can release it, and attaches listeners that write shared
 * state holders. Keyed effects react to those holders: they load the media item, rebuild the
 * quality and audio menus when tracks change, hide the controls after a delay and poll diagnostics
 * while the panel is open. Menu choices change trackSelectionParameters directly, and the saved
 * quality mode is read back through TvPreferences.
 */
package cz.ixneria.tv.playback

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import cz.ixneria.tv.data.TvPreferences
import cz.ixneria.tv.playlist.SafeHttpDataSource
import kotlinx.coroutines.delay

/**
 * Only these four roles are set. Every other role keeps the darkColorScheme default.
 */
internal val PlayerColors = darkColorScheme(
    primary = Color(0xFF72D5F5),
    background = Color.Black,
    surface = Color(0xE6171F2B),
    onSurface = Color.White,
)

/**
 * Plays the station that openStation hands over in its four extras, full screen, and releases the
 * player when it finishes.
 */
class PlayerActivity : ComponentActivity() {
    // Filled in by the onPlayerCreated callback during the first composition. It is kept here only
    // so onDestroy can release the player that the composable built.
    private var player: ExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a URL the activity finishes before setContent runs. finish() returns Unit, so
        // `return finish()` just ends onCreate.
        val streamUrl = intent.getStringExtra("imported_stream_url") ?: return finish()
        val preferences = TvPreferences(this)
        setContent {
            // The Surface gives the controls PlayerColors' onSurface (white) as their content colour.
            MaterialTheme(colorScheme = PlayerColors) {
                Surface {
                    FullscreenPlayer(
                        streamUrl = streamUrl,
                        stationName = intent.getStringExtra("imported_stream_name").orEmpty(),
                        mimeType = intent.getStringExtra("imported_stream_mime"),
                        mediaType = intent.getStringExtra("imported_stream_type"),
                        onExit = ::finish,
                        onPlayerCreated = { player = it },
                        preferences = preferences,
                    )
                }
            }
        }
    }

    // The player is released here and not in the composable. That ties its lifetime to the
    // activity rather than to the composition.
    override fun onDestroy() {
        player?.release()
        player = null
        super.onDestroy()
    }
}

/**
 * The caller owns releasing the player: it receives the instance through onPlayerCreated and must
 * call release on it itself.
 */
@Composable
fun FullscreenPlayer(
    streamUrl: String,
    stationName: String,
    mimeType: String?,
    mediaType: String?,
    onExit: () -> Unit,
    onPlayerCreated: (ExoPlayer?) -> Unit,
    preferences: TvPreferences,
) {
    val context = LocalContext.current
    // Each holder is kept as an object as well as a delegated var. The holder objects go to the
    // listeners so they can write the state from player callbacks, and the delegates let the
    // composition read and set it.
    val playbackStateHolder = remember { mutableIntStateOf(Player.STATE_IDLE) }
    var playbackState by playbackStateHolder
    val isPlayingHolder = remember { mutableStateOf(false) }
    val isPlaying by isPlayingHolder
    val playbackErrorHolder = remember { mutableStateOf<String?>(null) }
    var playbackError by playbackErrorHolder
    val controlsVisibleHolder = remember { mutableStateOf(true) }
    var controlsVisible by controlsVisibleHolder
    val tracksHolder = remember { mutableStateOf<Tracks?>(Tracks.EMPTY) }
    // A null in the holder is treated as Tracks.EMPTY, so the track effect always receives a
    // non-null value.
    val currentTracks = tracksHolder.value ?: Tracks.EMPTY
    var availableQualities by remember { mutableStateOf(listOf(VideoQuality.AUTOMATIC)) }
    var audioTracks by remember { mutableStateOf<List<AudioTrackDescriptor>>(emptyList()) }
    var qualityMenuExpanded by remember { mutableStateOf(false) }
    var audioMenuExpanded by remember { mutableStateOf(false) }
    var showDiagnostics by remember { mutableStateOf(false) }
    val diagnosticsHolder = remember { mutableStateOf(PlaybackDiagnosticsSnapshot()) }
    var diagnostics by diagnosticsHolder
    var qualityNotice by remember { mutableStateOf<String?>(null) }
    val diagnosticsTracker = remember { PlaybackDiagnosticsTracker() }

    // remember builds the player once per composition of this screen. Buffering starts after 2.5 s
    // of media, or 6 s after a stall. Loading continues up to a 60 s cap and tries to keep at
    // least 15 s buffered. The byte target is 50 × 1024 × 1024 = 52,428,800 bytes, and the
    // prioritise-time flag lets the time thresholds win over that byte target.
    val player = remember {
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMsForStreaming(
                /* minBufferMs = */ 15_000,
                /* maxBufferMs = */ 60_000,
                /* bufferForPlaybackMs = */ 2_500,
                /* bufferForPlaybackAfterRebufferMs = */ 6_000,
            )
            .setTargetBufferBytes(50 * 1024 * 1024)
            .setPrioritizeTimeOverSizeThresholdsForStreaming(true)
            .build()
        // Every HTTP load for any media source goes through SafeHttpDataSource.Factory.
        ExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(DefaultMediaSourceFactory(SafeHttpDataSource.Factory()))
            .build()
            .apply {
                // Passing true lets ExoPlayer request and handle audio focus itself.
                setAudioAttributes(AudioAttributes.DEFAULT, true)
                // The callback runs inside remember, so it fires once, during the first
                // composition.
                onPlayerCreated(this)
            }
    }

    // Keyed on player, so the listeners are attached once. The PlayerListenersDisposable returned
    // here is the effect's dispose result, which Compose runs when the screen leaves composition.
    DisposableEffect(player) {
        val listener = PlaybackPlayerListener(playbackStateHolder, playbackErrorHolder, controlsVisibleHolder, isPlayingHolder)
        player.addListener(listener)
        // The analytics listener feeds the diagnostics tracker and refreshes the snapshot and the
        // tracks on its events, even while the panel is closed, so it is current when opened.
        val analyticsListener = PlaybackAnalyticsListener(diagnosticsTracker, diagnosticsHolder, tracksHolder)
        player.addAnalyticsListener(analyticsListener)
        PlayerListenersDisposable(player, listener, analyticsListener)
    }

    // Runs again whenever the URL, MIME type or stream type changes. Before loading, it clears the
    // error and sets the state to buffering so the spinner shows straight away. A null mimeType
    // leaves the MediaItem without a MIME type.
    LaunchedEffect(streamUrl, mimeType, mediaType) {
        diagnosticsTracker.onStreamType(mediaType)
        playbackError = null
        playbackState = Player.STATE_BUFFERING
        controlsVisible = true
        val mediaItem = MediaItem.Builder().setUri(streamUrl).apply {
            mimeType?.let { setMimeType(it) }
        }.build()
        player.setMediaItem(mediaItem)
        player.playWhenReady = true
        player.prepare()
    }
    // Runs again on every change of the track list. groupIndex is recorded as the position in the
    // full groups list, counting non-audio groups too. The audio menu later uses that position to
    // look up the group in currentTracks.groups.
    LaunchedEffect(currentTracks, preferences) {
        val videoGroups = currentTracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
        val videos = videoGroups.flatMap { group ->
            (0 until group.length).map { index ->
                val format = group.getTrackFormat(index)
                VideoVariant(format.width, format.height, group.isTrackSupported(index))
            }
        }
        availableQualities = availableVideoQualityModes(videos)
        audioTracks = currentTracks.groups.mapIndexedNotNull { groupIndex, group ->
            if (group.type != C.TRACK_TYPE_AUDIO) return@mapIndexedNotNull null
            (0 until group.length).map { trackIndex ->
                val format = group.getTrackFormat(trackIndex)
                AudioTrackDescriptor(groupIndex, trackIndex, audioLabel(format, trackIndex), group.isTrackSupported(trackIndex), group.isTrackSelected(trackIndex))
            }
        }.flatten()
        // A saved mode absent from availableQualities falls back to unconstrained video size. The
        // notice appears only if the saved mode was not AUTOMATIC and the stream has video tracks.
        // For example, a saved size limit on an audio-only stream resets silently.
        val saved = VideoQuality.fromPreference(preferences.videoQualityMode())
        if (!availableQualities.contains(saved)) {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().clearVideoSizeConstraints().build()
            if (saved != VideoQuality.AUTOMATIC && videos.isNotEmpty()) {
                qualityNotice = "Tento stream nenabízí více podporovaných kvalit; použita automatická volba."
            }
        } else {
            applyQuality(player, saved)
        }
    }

    // Controls hide after 4 s, but only when they are shown, the player is ready and there is no
    // error. Any key change cancels the pending delay. A tap while the controls are already shown
    // leaves controlsVisible unchanged, so the running countdown continues.
    LaunchedEffect(controlsVisible, playbackState, playbackError) {
        if (!controlsVisible || playbackState != Player.STATE_READY || playbackError != null) return@LaunchedEffect
        delay(4_000)
        controlsVisible = false
    }

    // While the panel is open, the snapshot refreshes once a second. Closing the panel changes the
    // key, which cancels the loop.
    LaunchedEffect(showDiagnostics) {
        while (showDiagnostics) {
            diagnostics = diagnosticsTracker.snapshot()
            delay(1_000)
        }
    }

    // Back closes the diagnostics panel first. Only a second press calls onExit.
    BackHandler {
        if (showDiagnostics) showDiagnostics = false else onExit()
    }

    // pointerInput is keyed on Unit, so the tap detector is installed once. Taps only ever show
    // the controls; hiding is left to the timer effect.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) { detectTapGestures { controlsVisible = true } },
    ) {
        // The factory runs once. update reapplies the player and resize mode on recomposition. The
        // built-in controller is off because the controls are drawn in Compose below. keepScreenOn
        // stops the display sleeping while the view is attached.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    this.player = player
                    useController = false
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    keepScreenOn = true
                    contentDescription = "Živé vysílání $stationName"
                }
            },
            update = {
                it.player = player
                it.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            },
        )
        // The error overlay takes precedence, so the spinner shows only without an error, in the
        // buffering or idle state.
        if (playbackError != null) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xD9000000)),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Vysílání není dostupné", color = Color.White, style = MaterialTheme.typography.titleLarge)
                Text(playbackError.orEmpty(), color = Color.White, modifier = Modifier.padding(top = 8.dp, bottom = 18.dp))
                Row {
                    // Retry clears the error, then prepares the current media item again and
                    // resumes. It does not rebuild the player.
                    TextButton(onClick = { playbackError = null; player.prepare(); player.play() }) { Text("Znovu") }
                    TextButton(onClick = { showDiagnostics = true }) { Text("Diagnostika") }
                    TextButton(onClick = onExit) { Text("Zpět") }
                }
            }
        } else if (playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_IDLE) {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
        }
        // The controls are suppressed while the error overlay is shown.
        if (controlsVisible && playbackError == null) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().background(Color(0xB5000000)).padding(horizontal = 18.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onExit) { Icon(Icons.Default.PlayArrow, "Zpět") }
                    Text(stationName, color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f).padding(start = 8.dp))
                    Surface(shape = CircleShape, color = Color(0xFFD93A45)) {
                        ComposableSingletonsPlayerActivity.liveBadge()
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().background(Color(0xB5000000)).padding(10.dp),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    // Play or pause is chosen from isPlaying, the state the listener reports.
                    IconButton(onClick = { if (isPlaying) player.pause() else player.play() }) { Icon(if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, if (isPlaying) "Pozastavit" else "Přehrát", tint = Color.White) }
                    Box {
                        TextButton(onClick = { qualityMenuExpanded = true }) { Text("Kvalita") }
                        // A pick is saved before it is applied, so the track effect restores it on
                        // the next track change. Picking also clears the fallback notice.
                        DropdownMenu(expanded = qualityMenuExpanded, onDismissRequest = { qualityMenuExpanded = false }) {
                            availableQualities.forEach { quality ->
                                DropdownMenuItem(
                                    text = { Text(quality.title) },
                                    onClick = {
                                        preferences.setVideoQualityMode(quality.preferenceValue)
                                        applyQuality(player, quality)
                                        qualityNotice = null
                                        qualityMenuExpanded = false
                                    },
                                )
                            }
                            // When only one entry is listed, a disabled hint item follows it.
                            if (availableQualities.size == 1) {
                                DropdownMenuItem(
                                    text = { Text("Další kvality nejsou k dispozici") },
                                    onClick = { qualityMenuExpanded = false },
                                    enabled = false,
                                )
                            }
                        }
                    }
                    // The audio menu only makes sense with more than one playable track
                    if (audioTracks.count { it.supported } > 1) {
                        Box {
                            TextButton(onClick = { audioMenuExpanded = true }) { Text("Zvuk") }
                            DropdownMenu(expanded = audioMenuExpanded, onDismissRequest = { audioMenuExpanded = false }) {
                                // "Automatic" removes every audio override, which hands the audio
                                // choice back to the track selector.
                                DropdownMenuItem(
                                    text = { Text("Automaticky") },
                                    onClick = {
                                        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                                            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                                            .build()
                                        audioMenuExpanded = false
                                    },
                                )
                                // Other audio overrides are cleared before adding this one, so at
                                // most one audio override is ever active. The override targets the
                                // mediaTrackGroup at the position stored in groupIndex.
                                audioTracks.filter { it.supported }.forEach { track ->
                                    DropdownMenuItem(
                                        text = { Text(track.label) },
                                        onClick = {
                                            val group = currentTracks.groups[track.groupIndex].mediaTrackGroup
                                            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                                                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                                                .addOverride(TrackSelectionOverride(group, track.trackIndex))
                                                .build()
                                            audioMenuExpanded = false
                                        },
                                    )
                                }
                            }
                        }
                    }
                    // The same button opens and closes the panel, which starts or stops the
                    // polling effect.
                    IconButton(onClick = { showDiagnostics = !showDiagnostics }) { Icon(Icons.Default.Info, if (showDiagnostics) "Zavřít diagnostiku" else "Zobrazit diagnostiku", tint = Color.White) }
                }
            }
        }
        // The notice stays until a quality is picked from the menu. It is drawn even while the
        // controls are hidden.
        qualityNotice?.let { Text(it, color = Color.White, modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp)) }
        if (showDiagnostics) {
            // BoxWithConstraints gives maxHeight inside the safe-drawing insets. The panel is
            // capped at 94% of it; for example, 600 dp of space allows a panel up to 564 dp tall.
            BoxWithConstraints(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing),
            ) {
                DiagnosticsPanel(
                    data = diagnostics,
                    onClose = { showDiagnostics = false },
                    modifier = Modifier
                        .align(Alignment.Center)
                        .fillMaxWidth()
                        .padding(12.dp)
                        .heightIn(max = maxHeight * 0.94f),
                )
            }
        }
    }
}

/**
 * Only a quality with both bounds set limits the video size. If either bound is null, the
 * constraints are cleared, which is the same path the automatic fallback uses.
 */
private fun applyQuality(player: ExoPlayer, quality: VideoQuality) {
    val builder = player.trackSelectionParameters.buildUpon()
    if (quality.maxWidth != null && quality.maxHeight != null) {
        builder.setMaxVideoSize(quality.maxWidth, quality.maxHeight)
    } else {
        builder.clearVideoSizeConstraints()
    }
    player.trackSelectionParameters = builder.build()
}

/**
 * The label is built from up to four parts: label, language, channel count and MIME subtype. Equal
 * parts are dropped by distinct. For example, a track with language cs, 2 channels and
 * audio/mp4a-latm gives "cs · 2 kan. · mp4a-latm". When no part survives, the label falls back to
 * a 1-based track number, so trackIndex 0 shows 1.
 */
private fun audioLabel(format: Format, index: Int): String {
    val parts = buildList {
        format.label?.takeIf(String::isNotBlank)?.let(::add)
        format.language?.takeIf(String::isNotBlank)?.let(::add)
        // A channel count of zero or less, such as an unset value, is skipped.
        format.channelCount.takeIf { it > 0 }?.let { add("$it kan.") }
        format.sampleMimeType?.substringAfter('/')?.let(::add)
    }.distinct()
    return parts.joinToString(" · ").ifBlank { "Zvuková stopa ${index + 1}" }
}

@Composable
private fun DiagnosticsPanel(
    data: PlaybackDiagnosticsSnapshot,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = Color(0xFF101820),
    ) {
        // The header row stays fixed while the weighted inner Column scrolls, so a panel capped in
        // height still shows every line.
        Column(modifier = Modifier.fillMaxWidth().fillMaxHeight().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Diagnostika přehrávání",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = onClose) {
                    ComposableSingletonsPlayerActivity.closeDiagnosticsIcon()
                }
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Missing values print "—" or "?" instead of null.
                DiagnosticLine("Zdroj ${data.streamType}")
                DiagnosticLine(
                    "Stav ${data.playbackState} · start ${data.startupToReadyMs?.let { "$it ms" } ?: "—"} · první obraz ${data.firstVideoFrameMs?.let { "$it ms" } ?: "—"}",
                )
                DiagnosticLine("Průběh ${data.stateTransitions.joinToString(" → ").ifBlank { "—" }}")
                DiagnosticLine("Znovunačtení ${data.rebufferCount} · ${data.totalRebufferMs} ms (aktuálně ${data.currentRebufferMs} ms)")
                // The bandwidth is divided by 1,000,000, turning bits per second into the figure
                // shown as Mb/s.
                DiagnosticLine(
                    "Pásmo ${data.estimatedBandwidthBps?.let { "${it / 1_000_000} Mb/s" } ?: "—"}",
                )
                // The bitrate is divided by 1,000 to give kb/s; for example, 2,500,000 shows as
                // 2500.
                DiagnosticLine(
                    "Obraz ${data.videoCodec ?: "—"} ${data.videoWidth ?: "?"}×${data.videoHeight ?: "?"} · ${data.videoBitrate?.let { "${it / 1_000} kb/s" } ?: "—"}",
                )
                // The volume is scaled by 100 and truncated to an integer; for example, 0.755
                // becomes 75 %.
                DiagnosticLine(
                    "Zvuk ${data.audioCodec ?: "—"} · ${data.audioChannels ?: "?"} kan. · ${data.audioSampleRate ?: "?"} Hz · hlasitost ${(data.audioVolume * 100).toInt()} %",
                )
                // The two ratios count different things: video shows supported out of all tracks,
                // while audio shows selected out of supported tracks.
                DiagnosticLine(
                    "Stopy video ${data.supportedVideoTracks}/${data.totalVideoTracks}, audio ${data.selectedAudioTracks}/${data.supportedAudioTracks} podporovaných",
                )
                DiagnosticLine(audioTrackStatus(data))
                DiagnosticLine(
                    "Zvukový renderer ${if (data.audioRendererEnabled) "aktivní" else "neaktivní"} · výpadky ${data.audioUnderruns}",
                )
                DiagnosticLine(
                    "Síťové chyby ${data.loadErrors} · fáze ${data.lastLoadStage ?: "—"} · přehrávač ${data.playbackErrorCode ?: "—"} ${data.playbackErrorType ?: ""}",
                )
            }
        }
    }
}

@Composable
private fun DiagnosticLine(text: String) {
    // The text fills the width and wraps, so long diagnostic lines break across rows instead of
    // being clipped.
    Text(
        text = text,
        color = Color.White,
        softWrap = true,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
    )
}

/**
 * The checks run in order and the first match wins. For example, 2 audio tracks with 1 supported
 * and 0 selected give the third message. A stream with no audio tracks always stops at the first
 * check.
 */
internal fun audioTrackStatus(data: PlaybackDiagnosticsSnapshot): String = when {
    data.totalAudioTracks == 0 -> "Zvuková stopa nebyla ve streamu nalezena."
    data.supportedAudioTracks == 0 -> "Zařízení nepodporuje žádnou nalezenou zvukovou stopu."
    data.selectedAudioTracks == 0 -> "Není vybraná podporovaná zvuková stopa."
    else -> "Podporovaná zvuková stopa je vybraná."
}
