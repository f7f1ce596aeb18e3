/*
 * Builds the app's whole Compose UI: a themed Scaffold with a top bar, a three-tab bottom bar and
 * a screen that switches between the station list, the playlist directory and settings.
 * IxneriaTvApp creates all shared state once, as MutableState objects, and passes them down so
 * child composables write them directly rather than calling back. On start the repository's
 * playlist list is loaded and a stored or lone playlist is activated. Activating reads that
 * playlist's stations on the IO dispatcher and stores its id in TvPreferences. The update panel
 * only renders an OtaUiState and forwards button presses to callbacks supplied by the caller.
 */
package cz.ixneria.tv.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cz.ixneria.tv.data.TvPreferences
import cz.ixneria.tv.ota.OtaUiState
import cz.ixneria.tv.playback.PlayerActivity
import cz.ixneria.tv.playback.VideoQuality
import cz.ixneria.tv.playlist.ImportedPlaylistRepository
import cz.ixneria.tv.playlist.ImportedStation
import cz.ixneria.tv.playlist.PublicStreamUrlPolicy
import cz.ixneria.tv.playlist.UserPlaylistSummary
import cz.ixneria.tv.playlist.filterPlaylistStations
import cz.ixneria.tv.playlist.selectPlaylistStation
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Scheme used while the theme state is dark; roles not listed here keep darkColorScheme's
 * defaults.
 */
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

/**
 * Scheme used while the theme state is light; unlisted roles such as onPrimary and onSurface keep
 * lightColorScheme's defaults.
 */
private val IxneriaLight = lightColorScheme(
    primary = Color(0xFF086A89),
    secondary = Color(0xFF9B4D00),
    background = Color(0xFFF4F7FA),
    surface = Color.White,
    surfaceVariant = Color(0xFFE8EEF3),
)

/**
 * Root composable of the UI. Every parameter has a default (Idle state and no-op callbacks), so it
 * can be composed without an update flow; the callbacks are only forwarded down to the settings
 * screen.
 */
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
    // Keyed on the context, so a new context builds a new preferences object and a new repository.
    val preferences = remember(context) { TvPreferences(context) }
    // Imported playlists live in the "user-playlists" folder under noBackupFilesDir, a directory
    // Android leaves out of automatic backup.
    val repository = remember(context) { ImportedPlaylistRepository(File(context.noBackupFilesDir, "user-playlists")) }
    // Coroutines launched from this scope are cancelled when IxneriaTvApp leaves the composition,
    // including pending imports, deletions and playlist activations.
    val scope = rememberCoroutineScope()
    // The composables below write these states directly; the delegated vars read and write the same ones.
    val darkThemeState = remember { mutableStateOf(preferences.isDarkTheme()) }
    val isDark by darkThemeState
    // The stored mode is converted to a VideoQuality once; the settings screen writes both this
    // state and the stored mode.
    val videoQualityState = remember { mutableStateOf(VideoQuality.fromPreference(preferences.videoQualityMode())) }
    // Saveable, so the tab survives recreation. The routes are "tv", "playlists" and "settings";
    // screenContent treats any other value as the TV tab.
    val screenState = rememberSaveable { mutableStateOf("tv") }
    var screen by screenState
    // Starts empty and is filled by the LaunchedEffect below, so it is reloaded from the
    // repository each time the composable is created.
    val playlistsState = remember { mutableStateOf<List<UserPlaylistSummary>>(emptyList()) }
    var playlists by playlistsState
    // Saveable and seeded from preferences, but it only counts once the playlist list contains a
    // matching id; see activePlaylist.
    val activeIdState = rememberSaveable { mutableStateOf<String?>(preferences.activePlaylistId()) }
    var activeId by activeIdState
    // Stations of the active playlist; empty until activate or activatePlaylist finishes loading
    // them.
    val stationsState = remember { mutableStateOf<List<ImportedStation>>(emptyList()) }
    var stations by stationsState
    // A non-null value shows the delete confirmation dialog at the end of this composable.
    val pendingDeleteState = remember { mutableStateOf<UserPlaylistSummary?>(null) }
    var pendingDelete by pendingDeleteState
    // The top bar's "Back to playlists" marks the shown playlist here; like back at home, leaving
    // it clears the selection in memory only.
    val pendingBackState = remember { mutableStateOf<UserPlaylistSummary?>(null) }
    // Recomputed on every recomposition. It is null while playlists are still empty or when no
    // loaded playlist has activeId, so the TV tab shows the directory until both are known.
    val activePlaylist = playlists.firstOrNull { it.id == activeId }

    // Makes the playlist the active one and loads its stations.
    suspend fun activate(playlist: UserPlaylistSummary) {
        // The id is stored and set before the load starts, so a second activate started during the
        // load changes activeId and the check below discards this call's stale stations.
        preferences.setActivePlaylistId(playlist.id)
        activeId = playlist.id
        // Reading the stations happens on Dispatchers.IO; a thrown exception propagates out of
        // activate and leaves stations as they were.
        val loaded = withContext(Dispatchers.IO) { repository.stations(playlist.id) }
        // A playlist picked meanwhile keeps its own stations.
        if (activeId == playlist.id) stations = loaded
    }

    // Keyed on the repository, so it runs once per repository instance. If the stored id matches a
    // loaded playlist, that playlist is activated. Otherwise one is activated only when exactly
    // one playlist exists: singleOrNull yields null for both zero and two or more, which leaves
    // the directory on screen.
    LaunchedEffect(repository) {
        playlists = withContext(Dispatchers.IO) { repository.list() }
        val active = playlists.firstOrNull { it.id == preferences.activePlaylistId() }
        if (active != null) {
            activate(active)
        } else {
            playlists.singleOrNull()?.let { activate(it) }
        }
    }

    // The two handlers are never enabled together. Back on the playlists or settings tab returns
    // to TV; back on TV with a playlist open clears it. On TV with nothing open neither is
    // enabled, so the system handles back.
    BackHandler(enabled = screen != "tv") {
        screen = "tv"
    }
    BackHandler(enabled = screen == "tv" && activeId != null) {
        // Preferences are not touched here, so the stored active id stays and the start-up effect
        // picks it again next time.
        activeId = null
        stations = emptyList()
    }

    // Keyed on the pending value. When the top bar sets it, this runs, clears the selection and
    // resets it to null; that reset restarts the effect, but the null branch does nothing.
    LaunchedEffect(pendingBackState.value) {
        if (pendingBackState.value != null) {
            activeId = null
            stations = emptyList()
            pendingBackState.value = null
        }
    }

    // OpenDocument returns null when the picker is cancelled. onImportResult builds a handler from
    // the current states, which is called at once with the uri.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        onImportResult(scope, context, repository, playlistsState, preferences, stationsState, activeIdState)(uri)
    }

    // Changing darkThemeState from settings recomposes here and swaps the whole color scheme.
    MaterialTheme(colorScheme = if (isDark) IxneriaDark else IxneriaLight) {
        Box(modifier = Modifier.fillMaxSize()) {
            // States are passed as MutableState objects, not values, so screens deeper down can
            // write the tab, selection and settings without extra callbacks.
            appContent(
                preferences,
                otaState,
                launcher,
                scope,
                repository,
                screenState,
                activePlaylist,
                context,
                activeIdState,
                stationsState,
                playlistsState,
                pendingDeleteState,
                pendingBackState,
                videoQualityState,
                darkThemeState,
                onCheckUpdates = onCheckUpdates,
                onDownloadUpdate = onDownloadUpdate,
                onCancelDownload = onCancelDownload,
                onCancelAvailable = onCancelAvailable,
                onInstallUpdate = onInstallUpdate,
                onRetryUpdate = onRetryUpdate,
            )
        }
    }

    // Copied to a local val because a delegated var cannot be smart-cast; `pending` also fixes
    // which playlist the confirm lambda deletes.
    val pending = pendingDelete
    if (pending != null) {
        // Dismissing or cancelling only clears pendingDelete. Confirming starts deleteAndRefresh
        // in the app scope and clears pendingDelete at once, so the dialog closes before the
        // deletion finishes.
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                Button(onClick = {
                    scope.launch { deleteAndRefresh(pending, preferences, repository, playlistsState, activeIdState, stationsState) }
                    pendingDelete = null
                }) { Text("Smazat", fontWeight = FontWeight.Black) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("Zrušit") } },
            title = { Text("Smazat seznam", fontWeight = FontWeight.Black) },
            text = { Text("${pending.title} a jeho místní data budou odstraněna.") },
        )
    }
}

private fun setEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getEnabled(state: MutableState<Boolean>) = state.value
private fun getQuality(state: MutableState<VideoQuality>) = state.value
private fun getText(state: MutableState<String>) = state.value
/**
 * Returns the current list held by the state, so callers need not know the delegate.
 */
internal fun getPlaylists(state: MutableState<List<UserPlaylistSummary>>) = state.value
/**
 * Returns the current active playlist id held by the state; null means no playlist is open.
 */
internal fun getActivePlaylistId(state: MutableState<String?>) = state.value
private fun getStations(state: MutableState<List<ImportedStation>>) = state.value
private fun getSelectedPlaylist(state: MutableState<UserPlaylistSummary?>) = state.value

// Loads the playlist's stations on the IO dispatcher, then makes it the active playlist.
internal suspend fun activatePlaylist(
    preferences: TvPreferences,
    repository: ImportedPlaylistRepository,
    stations: MutableState<List<ImportedStation>>,
    activePlaylistId: MutableState<String?>,
    playlist: UserPlaylistSummary,
) {
    // Unlike activate in IxneriaTvApp, nothing changes until the stations are loaded. If the
    // repository throws, stations, the active id and preferences stay as they were, and the
    // exception reaches the launching coroutine.
    val importedStations = withContext(Dispatchers.IO) { repository.stations(playlist.id) }
    stations.value = importedStations
    activePlaylistId.value = playlist.id
    // The id is persisted last, so the stored id changes only after the load has succeeded.
    preferences.setActivePlaylistId(playlist.id)
}

// Starts importing the picked document; a cancelled pick (null uri) does nothing.
private fun onImportResult(
    scope: CoroutineScope,
    context: Context,
    repository: ImportedPlaylistRepository,
    playlists: MutableState<List<UserPlaylistSummary>>,
    preferences: TvPreferences,
    stations: MutableState<List<ImportedStation>>,
    activePlaylistId: MutableState<String?>,
): (Uri?) -> Unit = { uri ->
    if (uri != null) {
        // Launched in the composition's scope; importFromUri receives every state it may need to
        // update the list, the stations and the active id.
        scope.launch {
            importFromUri(context, uri, repository, playlists, preferences, stations, activePlaylistId)
        }
    }
}

/**
 * Lays out the Scaffold: the title, the TV-only playlist subtitle and the action icons on top, and
 * tab navigation below. The body is delegated to screenContent with the scaffold's inner padding.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun appContent(
    preferences: TvPreferences,
    otaState: OtaUiState,
    importLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    coroutineScope: CoroutineScope,
    importedPlaylistRepository: ImportedPlaylistRepository,
    selectedTab: MutableState<String>,
    selectedPlaylistSummary: UserPlaylistSummary?,
    context: Context,
    activeIdState: MutableState<String?>,
    stationsState: MutableState<List<ImportedStation>>,
    playlistsState: MutableState<List<UserPlaylistSummary>>,
    pendingPlaylistState: MutableState<UserPlaylistSummary?>,
    pendingBackState: MutableState<UserPlaylistSummary?>,
    videoQualityState: MutableState<VideoQuality>,
    darkThemeState: MutableState<Boolean>,
    onCheckUpdates: () -> Unit,
    onDownloadUpdate: () -> Unit,
    onCancelDownload: () -> Unit,
    onCancelAvailable: () -> Unit,
    onInstallUpdate: () -> Unit,
    onRetryUpdate: () -> Unit,
) {
    // screenContent takes positional arguments, so this order must follow its parameter
    // list. innerPadding keeps the content clear of both bars.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // The app name is kept to one line and ellipsized so the action icons keep
                        // their room.
                        Text(
                            "Example Vision",
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            fontWeight = FontWeight.Bold,
                        )
                        // The playlist subtitle is only shown on the TV tab
                        if (selectedPlaylistSummary != null && selectedTab.value == "tv") {
                            // Shows the active playlist's title under the app name, cut to one
                            // line.
                            Text(
                                text = selectedPlaylistSummary.title,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                },
                actions = {
                    topBarActions(
                        selectedTab.value,
                        selectedPlaylistSummary,
                        importLauncher,
                        pendingBackState,
                    )
                },
            )
        },
        bottomBar = {
            NavigationBar {
                // Each entry pairs a route key with its label and icon. Clicking an item writes
                // the key into selectedTab, which screenContent switches on and the BackHandlers
                // check.
                listOf(
                    "tv" to ("Televize" to Icons.Default.Tv),
                    "playlists" to ("Playlisty" to Icons.Default.PlaylistPlay),
                    "settings" to ("Nastaven\u00ed" to Icons.Default.Settings),
                ).forEach { (key, config) ->
                    val (label, icon) = config
                    // An item is highlighted only when its key equals the current route; an
                    // unknown route highlights none.
                    NavigationBarItem(
                        selected = selectedTab.value == key,
                        onClick = { selectedTab.value = key },
                        icon = { Icon(icon, contentDescription = null) },
                        label = { Text(label) },
                    )
                }
            }
        },
    ) { innerPadding ->
        screenContent(
            innerPadding,
            selectedTab,
            selectedPlaylistSummary,
            activeIdState,
            stationsState,
            playlistsState,
            pendingPlaylistState,
            importLauncher,
            preferences,
            coroutineScope,
            importedPlaylistRepository,
            context,
            videoQualityState,
            darkThemeState,
            otaState,
            onCheckUpdates,
            onDownloadUpdate,
            onCancelDownload,
            onCancelAvailable,
            onInstallUpdate,
            onRetryUpdate,
        )
    }
}

@Composable
private fun RowScope.topBarActions(
    currentRoute: String,
    currentSummary: UserPlaylistSummary?,
    importLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    pendingPlaylistState: MutableState<UserPlaylistSummary?>,
) {
    if (currentRoute != "settings") {
        IconButton(onClick = { importLauncher.launch(arrayOf("*/*")) }) {
            Icon(
                imageVector = Icons.Outlined.FileUpload,
                contentDescription = "Import playlist",
            )
        }
    }
    // The back arrow appears only while the TV tab shows a playlist. It stores that playlist in
    // the pending-back state, and the effect in IxneriaTvApp then clears the selection.
    if (currentRoute == "tv" && currentSummary != null) {
        IconButton(onClick = { pendingPlaylistState.value = currentSummary }) {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = "Back to playlists",
            )
        }
    }
}

@Composable
private fun screenContent(
    padding: PaddingValues,
    screenState: MutableState<String>,
    currentSummary: UserPlaylistSummary?,
    activeIdState: MutableState<String?>,
    stationsState: MutableState<List<ImportedStation>>,
    playlistsState: MutableState<List<UserPlaylistSummary>>,
    pendingPlaylistState: MutableState<UserPlaylistSummary?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    preferences: TvPreferences,
    scope: CoroutineScope,
    repository: ImportedPlaylistRepository,
    context: Context,
    videoQualityState: MutableState<VideoQuality>,
    darkThemeState: MutableState<Boolean>,
    otaState: OtaUiState,
    onCheckUpdates: () -> Unit,
    onDownloadUpdate: () -> Unit,
    onCancelDownload: () -> Unit,
    onCancelAvailable: () -> Unit,
    onInstallUpdate: () -> Unit,
    onRetryUpdate: () -> Unit,
) {
    // Branches on the route. The else branch covers "tv" and any unexpected value.
    when (screenState.value) {
        "settings" -> {
            // The quality and dark-theme lambdas update the in-memory state first for immediate
            // recomposition, then persist the choice.
            SettingsScreen(
                Modifier.padding(padding),
                videoQualityState.value,
                darkThemeState.value,
                { quality ->
                    videoQualityState.value = quality
                    // Stored as the quality's preferenceValue, the form
                    // VideoQuality.fromPreference reads back at start.
                    preferences.setVideoQualityMode(quality.preferenceValue)
                },
                { enabled ->
                    darkThemeState.value = enabled
                    preferences.setDarkTheme(enabled)
                },
                otaState,
                onCheckUpdates,
                onDownloadUpdate,
                onCancelDownload,
                onCancelAvailable,
                onInstallUpdate,
                onRetryUpdate,
            )
        }

        "playlists" -> {
            // On the playlists tab, opening a playlist loads it and only then switches to the TV
            // tab, so the tab changes after the stations are in place. Delete only marks the
            // playlist, which opens the confirmation dialog.
            PlaylistDirectory(
                Modifier.padding(padding),
                playlistsState.value,
                { importLauncher.launch(arrayOf("*/*")) },
                { item ->
                    scope.launch {
                        activatePlaylist(preferences, repository, stationsState, activeIdState, item)
                        screenState.value = "tv"
                    }
                },
                { pendingPlaylistState.value = it },
            )
        }

        else -> {
            // The TV tab with no resolved playlist reuses the directory. Opening stays on this
            // tab; once activeId matches a loaded playlist, recomposition swaps in the station
            // list.
            if (currentSummary == null) {
                PlaylistDirectory(
                    Modifier.padding(padding),
                    playlistsState.value,
                    { importLauncher.launch(arrayOf("*/*")) },
                    { item ->
                        scope.launch {
                            activatePlaylist(preferences, repository, stationsState, activeIdState, item)
                        }
                    },
                    { pendingPlaylistState.value = it },
                )
            } else {
                // Selecting a station hands it, together with the context, to openStation.
                StationList(Modifier.padding(padding), stationsState.value) { openStation(context, it) }
            }
        }
    }
}

// Refreshes the chosen playlist in the background and clears the pending selection right away.
private fun CoroutineScope.refreshPlaylist(
    summary: UserPlaylistSummary,
    preferences: TvPreferences,
    repository: ImportedPlaylistRepository,
    stationsState: MutableState<List<ImportedStation>>,
    playlistsState: MutableState<List<UserPlaylistSummary>>,
    selectedPlaylistState: MutableState<UserPlaylistSummary?>,
    pendingPlaylistState: MutableState<UserPlaylistSummary?>,
) {
    launch {
        stationsState.value = repository.stations(summary.id)
        playlistsState.value = repository.list()
        preferences.setActivePlaylistId(summary.id)
        selectedPlaylistState.value = summary
    }
    pendingPlaylistState.value = null
}

/**
 * Wraps the update content in a card tinted with surfaceVariant. onInstall is passed as the
 * content's onConfirm, which both the Verified and the NeedsPermission buttons call.
 */
@Composable
internal fun OtaUpdatePanel(
    state: OtaUiState,
    onCheck: () -> Unit,
    onDownload: () -> Unit,
    onCancelDownload: () -> Unit,
    onInstall: () -> Unit,
    onRetry: () -> Unit,
) {
    Card(
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        OtaUpdatePanelContent(state, onCancelDownload, onInstall, onRetry, onCheck)
    }
}

@Composable
private fun SettingsScreenDetails(state: OtaUiState) {
    Column(
        modifier = Modifier
            .heightIn(max = 280.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val update = (state as OtaUiState.Available).update
        Text("Verze ${update.versionName} (${update.versionCode})")
        val notes = if (update.releaseNotes.isBlank()) {
            "Nejsou uvedeny poznámky k vydání."
        } else {
            update.releaseNotes
        }
        Text(
            text = notes,
            modifier = Modifier.padding(top = 10.dp),
        )
        state.message?.let { message ->
            Text(
                text = message,
                modifier = Modifier.padding(top = 10.dp),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

@Composable
private fun SettingsScreenCheckButton(onClick: () -> Unit) {
    Button(onClick = onClick) { Text("Zkontrolovat & instalovat aktualizace") }
}

@Composable
private fun SettingsScreenAvailableText(state: OtaUiState) {
    Text("Je dostupná aktualizace ${(state as OtaUiState.Available).update.versionName}")
}

@Composable
private fun SettingsScreenTextButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text("Zkusit znovu") }
}

// Body of the update panel's card: shows the state of an app update and the actions it offers.
@Composable
private fun ColumnScope.OtaUpdatePanelContent(
    state: OtaUiState,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    onRetry: () -> Unit,
    onCheck: () -> Unit,
) {
    // Stacks the state text, progress bar and buttons with 8 dp gaps inside 16 dp padding.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each OtaUiState branch shows its own text, plus a progress bar or action where that
        // state has one.
        when (state) {
            OtaUiState.Idle -> Text("Zkontroluj, zda je dostupná nová verze.")
            is OtaUiState.Disabled -> Text(state.message)
            // The checking state has no known length, so the progress bar has no fixed value.
            OtaUiState.Checking -> {
                Text("Kontroluji aktualizace…")
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }

            is OtaUiState.Current -> Text("Aplikace je aktuální (${state.versionName}).")
            is OtaUiState.Available -> {
                Text("Dostupná verze ${state.update.versionName}.")
                // A message carried by Available is shown in the error color under the version
                // line.
                state.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Text("Potvrď stažení v otevřeném dialogu.", style = MaterialTheme.typography.bodySmall)
            }

            is OtaUiState.Downloading -> {
                Text("Stahuji aktualizaci…")
                // Progress is a fraction of the total. For example, 5 MB of 20 MB gives 0.25. A
                // total of zero or less gives 0f, which avoids dividing by zero.
                val progress = if (state.totalBytes > 0L) {
                    state.downloadedBytes.toFloat() / state.totalBytes.toFloat()
                } else 0f
                // The lambda form reads the value when drawing; coerceIn keeps it in 0..1 even if
                // more bytes arrive than the total announced.
                LinearProgressIndicator({ progress.coerceIn(0f, 1f) }, Modifier.fillMaxWidth())
                Text(
                    "${formatBytes(state.downloadedBytes)} / ${formatBytes(state.totalBytes)}",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Cancelling a running download calls the onCancelDownload callback passed to
                // OtaUpdatePanel.
                TextButton(onCancel) { Text("Zrušit") }
            }

            is OtaUiState.Verifying -> {
                Text("Ověřuji stažený soubor…")
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }

            is OtaUiState.Verified -> {
                Text("Podpis a integrita APK byly ověřeny.", color = MaterialTheme.colorScheme.primary)
                state.message?.let { Text(it) }
                // Verified and NeedsPermission share onConfirm, so one callback both starts
                // installation and opens the permission settings.
                Button(onConfirm) { Text("Spustit instalační potvrzení") }
            }

            is OtaUiState.NeedsPermission -> {
                Text("Android vyžaduje povolení instalace pro Ixneria TV.")
                Button(onConfirm) { Text("Otevřít nastavení Androidu") }
            }

            is OtaUiState.AwaitingInstaller -> Text("Dokonči instalaci v systémovém dialogu Androidu.")
            is OtaUiState.Installed -> Text("Aktualizace ${state.versionName} byla nainstalována.")
            is OtaUiState.Failure -> {
                // A failure shows its message in the error color, and the retry button calls
                // onRetry.
                Text(state.message, color = MaterialTheme.colorScheme.error)
                TextButton(onRetry) { Text("Zkusit znovu") }
            }
        }
        // The check button appears only when no update flow is running: Idle, Current or
        // Installed. Failure offers Retry instead.
        if (state == OtaUiState.Idle || state is OtaUiState.Current || state is OtaUiState.Installed) {
            Button(onCheck) { Text("Kontrolovat znovu") }
        }
    }
}

// Shows an empty-state prompt when there are no playlists, otherwise the list of playlists.
@Composable
private fun PlaylistDirectory(
    modifier: Modifier,
    items: List<UserPlaylistSummary>,
    onImport: () -> Unit,
    onOpen: (UserPlaylistSummary) -> Unit,
    onDelete: (UserPlaylistSummary) -> Unit,
) {
    // With no playlists, a centered prompt offers a single import button.
    if (items.isEmpty()) {
        Box(modifier.fillMaxSize().padding(28.dp), Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.PlaylistAdd, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(72.dp))
                Text("Zatím žádný playlist", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text("Importuj soubor M3U a přehraj své stanice.", modifier = Modifier.padding(8.dp))
                Button(onImport) { Text("Importovat M3U") }
            }
        }
    } else LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The import button is the list's first item, so it scrolls away with the rows.
        item { Button(onImport) { Text("Importovat M3U") } }
        // Each row shows title, station count and formatted size; its trailing icons delete or
        // open that playlist.
        items(items) { item ->
            ListItem(
                headlineContent = { Text(item.title) },
                supportingContent = { Text("${item.stationCount} stanic · ${formatBytes(item.sizeBytes)}") },
                trailingContent = {
                    Row {
                        IconButton(onClick = { onDelete(item) }) { Icon(Icons.Default.Delete, contentDescription = null) }
                        IconButton(onClick = { onOpen(item) }) { Icon(Icons.Default.PlayArrow, contentDescription = null) }
                    }
                },
                modifier = Modifier.fillMaxWidth().onKeyEvent { event -> if (event.type == KeyEventType.KeyUp && event.key == Key.Menu) { onDelete(item); true } else false },
            )
        }
    }
}

/**
 * Uses binary units. For example, 1_572_864 bytes gives 1.5 MB, 2_048 gives 2 KB and 500 gives 500
 * B. String.format uses the default locale, so the decimal separator can be a comma.
 */
internal fun formatBytes(value: Long): String = when {
    value >= 1_048_576 -> String.format("%.1f MB", value / 1_048_576f)
    value >= 1_024 -> String.format("%.0f KB", value / 1_024f)
    else -> "$value B"
}

private fun LazyListScope.playlistDirectoryContent(
    playlists: List<UserPlaylistSummary>,
    onCreate: () -> Unit,
    onOpen: (UserPlaylistSummary) -> Unit,
    onDelete: (UserPlaylistSummary) -> Unit,
) {
    item {
        Text("Moje playlisty", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Button(onClick = onCreate, modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
            Text("Vytvořit novou playlist")
        }
    }
    items(playlists, key = { it.id }) { playlist ->
        Card(modifier = Modifier.fillMaxWidth().clickable { onOpen(playlist) }) {
            Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(playlist.title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("${playlist.stationCount} stanic", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Button(onClick = { onDelete(playlist) }) { Text("Smazat") }
            }
        }
    }
}

@Composable
private fun StationList(
    modifier: Modifier,
    stations: List<ImportedStation>,
    onSelect: (ImportedStation) -> Unit,
) {
    // The search text and group filter are saveable, so they survive recreation of the screen.
    var query by rememberSaveable { mutableStateOf("") }
    // Null means no group filter is applied.
    var selectedGroup by rememberSaveable { mutableStateOf<String?>(null) }
    // Null or blank groups share the label "Bez kategorie"; labels are then deduplicated and
    // sorted. For example, "News", null, "" and "News" give ["Bez kategorie", "News"].
    val groups = stations.map { it.groupTitle.orEmpty().ifBlank { "Bez kategorie" } }.distinct().sorted()
    // Filtering is delegated to filterPlaylistStations with the current query and group, and it
    // runs again on each recomposition.
    val filteredStations = filterPlaylistStations(stations, query, selectedGroup)
    // The content lambda is rebuilt on each recomposition, so the list always gets the latest
    // filter result and state setters.
    val listContent: LazyListScope.() -> Unit = {
        stationListContent(
            filteredStations = filteredStations,
            stations = stations,
            query = query,
            selectedGroup = selectedGroup,
            groups = groups,
            onQueryChange = { query = it },
            onSelectedGroupChange = { selectedGroup = it },
            onSelect = onSelect,
        )
    }
    // The list fills the padded area, keeps 16 dp content padding and spaces items 9 dp apart.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        content = listContent,
    )
}
