package cz.ixneria.tv.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import cz.ixneria.tv.data.TvPreferences
import cz.ixneria.tv.ota.OtaUiState
import cz.ixneria.tv.playback.VideoQuality
import cz.ixneria.tv.playlist.ImportedPlaylistRepository
import cz.ixneria.tv.playlist.ImportedStation
import cz.ixneria.tv.playlist.UserPlaylistSummary
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val IxneriaDark = darkColorScheme(
    primary = Color(0xFF72D5F5),
    onPrimary = Color(0xFF06202B),
    secondary = Color(0xFFFFB86B),
    background = Color(0xFF0D1420),
    onBackground = Color(0xFFEAF2F8),
    surface = Color(0xFF151F2D),
    onSurface = Color(0xFFEAF2F8),
    surfaceVariant = Color(0xFF202D3D),
)

private val IxneriaLight = lightColorScheme(
    primary = Color(0xFF086A89),
    secondary = Color(0xFF9B4D00),
    background = Color(0xFFF4F7FA),
    surface = Color.White,
    surfaceVariant = Color(0xFFE8EEF3),
)

@Composable
fun IxneriaTvApp(
    otaState: OtaUiState = OtaUiState.Idle,
    onCheckUpdates: () -> Unit = {},
    onDownloadUpdate: () -> Unit = {},
    onCancelDownload: () -> Unit = {},
    onCancelAvailable: () -> Unit = {},
    onInstallUpdate: () -> Unit = {},
    onRetryUpdate: () -> Unit = {},
) {
    val context = LocalContext.current
    val preferences = remember(context) { TvPreferences(context) }
    // Playlist files live under noBackupFilesDir, so Android's automatic backup leaves them out.
    val repository = remember(context) { ImportedPlaylistRepository(File(context.noBackupFilesDir, "user-playlists")) }
    val scope = rememberCoroutineScope()
    var isDark by remember { mutableStateOf(preferences.isDarkTheme()) }
	    var videoQuality by remember { mutableStateOf(VideoQuality.fromPreference(preferences.videoQualityMode())) }
	    // "tv" is the home screen; the screen and active id survive recreation, but stations and
	    // playlists are rebuilt by the effect below.
	    var screen by rememberSaveable { mutableStateOf("tv") }
    var playlists by remember { mutableStateOf<List<UserPlaylistSummary>>(emptyList()) }
    var activeId by rememberSaveable { mutableStateOf<String?>(preferences.activePlaylistId()) }
    var stations by remember { mutableStateOf<List<ImportedStation>>(emptyList()) }
    var pendingDelete by remember { mutableStateOf<UserPlaylistSummary?>(null) }
    // Null until the playlists load, or when the saved id matches none of them.
    val activePlaylist = playlists.firstOrNull { it.id == activeId }

    // Makes the playlist the active one and loads its stations.
    suspend fun activate(playlist: UserPlaylistSummary) {
        // The id is saved before the stations load, so for a moment activeId points at the new
        // playlist while the old stations are still shown.
        preferences.setActivePlaylistId(playlist.id)
        activeId = playlist.id
        stations = withContext(Dispatchers.IO) { repository.loadStations(playlist.id) }
    }

    // Keyed on the repository, so this reruns only when the context changes. A saved active
    // playlist is restored; otherwise one is picked only when exactly one exists, since
    // singleOrNull gives null for zero or several.
    LaunchedEffect(repository) {
        playlists = withContext(Dispatchers.IO) { loadPlaylists(repository) }
        val active = playlists.firstOrNull { it.id == preferences.activePlaylistId() }
        if (active != null) {
            activate(active)
        } else {
            playlists.singleOrNull()?.let { activate(it) }
        }
    }

	    // The enabled conditions never hold together, so at most one handler takes back at a time.
	    BackHandler(enabled = screen != "tv") {
	        screen = "tv"
    }
    // On the home screen, back clears the selection in memory only; the saved id stays, so it
    // comes back on the next launch. With nothing selected, back falls through to the system.
    BackHandler(enabled = screen == "tv" && activeId != null) {
        activeId = null
        stations = emptyList()
    }

    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        onDocumentPicked(scope, context, repository, playlists, preferences, stations, activeId, uri)
    }

    MaterialTheme(colorScheme = if (isDark) IxneriaDark else IxneriaLight) {
        Box(modifier = Modifier.fillMaxSize()) {
            appContent(
                playlists = playlists,
                activePlaylist = activePlaylist,
                stations = stations,
                isDark = isDark,
                videoQuality = videoQuality,
                screen = screen,
                state = otaState,
                onBackToMenu = { screen = "tv" },
                onOpenSettings = { screen = "settings" },
                onOpenPlayer = { screen = "player" },
                onOpenPlaylists = { screen = "data" },
                onOpenEpg = { screen = "epg" },
                onOpenChoice = { activeId = null; stations = emptyList(); screen = "choice" },
                onAddPlaylist = { launcher.launch(arrayOf("*/*")) },
                onSelectPlaylist = {
                    scope.launch { activate(it); screen = "channels" }
                },
                onDeletePlaylist = { pendingDelete = it },
                onThemeChange = { isDark = it; preferences.setDarkTheme(it) },
                onQualityChange = { videoQuality = it; preferences.setVideoQualityMode(it.preferenceValue) },
                onCheckUpdates = onCheckUpdates,
                onDownloadUpdate = onDownloadUpdate,
                onCancelDownload = onCancelDownload,
                onCancelAvailable = onCancelAvailable,
                onInstallUpdate = onInstallUpdate,
                onRetryUpdate = onRetryUpdate,
            )
        }
    }

    // Copied into a local because the delegated state can't be smart-cast, and the dialog lambdas
    // then keep this one non-null playlist.
    val pending = pendingDelete
    if (pending != null) {
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                Button(onClick = {
                    confirmDelete(scope, pending, preferences, repository, playlists, activeId, stations, { playlists = it }, { activeId = it }, { stations = it }) { pendingDelete = null }
                }) { Text("Smazat", fontWeight = FontWeight.Black) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("Zrušit") } },
            title = { Text("Smazat seznam", fontWeight = FontWeight.Black) },
            text = { Text("${pending.title} a jeho místní data budou odstraněna.") },
        )
    }
}
