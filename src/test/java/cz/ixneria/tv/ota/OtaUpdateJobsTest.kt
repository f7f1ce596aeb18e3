/*
 * Drives the in-app update. Two tests use the settings panel: as built it reports updates as
 * unconfigured, and when given a state it hands download, cancel and retry clicks to its
 * callbacks. The other tests run OtaUpdater against the test's key and signer, the in-memory
 * UpdateServer transport, and an Android environment whose APK inspection is replaced. Worker and
 * callbacks run inline, so each call's states are already recorded in states when it returns.
 */
package cz.ixneria.tv.ota

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import cz.ixneria.tv.MainActivity
import cz.ixneria.tv.appComposeRule
import cz.ixneria.tv.clearFileProviderCache
import cz.ixneria.tv.ui.IxneriaTvApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.concurrent.Executor

/** The in-app update: the panel as built, and the flow with a configuration of the test's own. */
@RunWith(RobolectricTestRunner::class)
class OtaUpdateJobsTest {
    @get:Rule
    val compose = appComposeRule()

    private val server = UpdateServerKey()
    private val apk = ByteArray(150_000) { (it * 7).toByte() }
    private val signer = "5f".repeat(32)
    /**
     * A plain activity; the environment works through its package manager, and the tests read the
     * intents it started.
     */
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
    private val states = mutableListOf<OtaUiState>()

    /** The update server's side: the manifest and the APK bytes, as HttpsOtaTransport would hand them. */
    private inner class UpdateServer(var manifest: ByteArray, var apkBytes: ByteArray = apk) : OtaTransport {
        var downloads = 0
        // Runs after each chunk is written; one test cancels the download from here.
        var onChunk: () -> Unit = {}

        override fun readManifest(url: String, maxBytes: Int) = manifest

        override fun download(url: String, target: File, expectedBytes: Long, onProgress: (Long) -> Unit, cancelled: () -> Boolean) {
            downloads++
            target.outputStream().use { output ->
                apkBytes.asList().chunked(65_536).forEach { chunk ->
                    if (cancelled()) throw OtaException(OtaFailureKind.CANCELED)
                    // cancelled() is checked before each 64 KiB chunk, so a cancel made in onChunk
                    // stops the next write with CANCELED. Progress is the file's length, so the
                    // first report is 65 536.
                    output.write(chunk.toByteArray())
                    onProgress(target.length())
                    onChunk()
                }
            }
        }

        override fun cancel() {}
    }

    /**
     * The configuration pairs the manifest URL with the test key in Base64, and uses signer as the
     * expected signer digest. apkMetadata is what inspection reports for any downloaded file; by
     * default it is this app at version 18, signed by signer.
     */
    private fun updater(transport: OtaTransport, apkMetadata: OtaApkMetadata = OtaApkMetadata("cz.ixneria.tv", 18, signer)) = OtaUpdater(
        config = OtaConfiguration("https://updates.example.com/manifest.json", Base64.getEncoder().encodeToString(server.publicKeyDer), signer),
        // Robolectric can't read an APK's signing certificate: that part of the device is the stand-in's.
        environment = object : OtaEnvironment by AndroidOtaEnvironment(activity) {
            override fun inspectApk(file: File) = apkMetadata
        },
        transport = transport,
        listener = { states += it },
        worker = Executor(Runnable::run),
        callbackExecutor = Executor(Runnable::run),
    )

    private fun setInstalledVersionCode(code: Long) {
        // Sets the version code in Robolectric's package info for this package; the updater
        // compares the manifest's version against it.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).longVersionCode = code
    }

    @Test
    fun settingsPanelSaysUpdatesAreNotConfiguredInThisBuild() {
        // Runs the app as built. performScrollTo fails unless both the version line and the
        // not-configured message are in the panel.
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Nastavení").performClick()
        compose.onNodeWithText("Verze 0.5.1 (17)").performScrollTo()
        compose.onNodeWithText("Aktualizace aplikace nejsou nakonfigurovány.").performScrollTo()
    }

    @Test
    fun settingsPanelHandsItsActionsToTheUpdater() {
        val update = OtaManifestV1(server.fields(apk))
        val calls = mutableListOf<String>()
        // This is Compose state, so each assignment below recomposes the panel into another layout
        // with no updater involved.
        var state by mutableStateOf<OtaUiState>(OtaUiState.Available(update))
        ActivityScenario.launch(MainActivity::class.java).onActivity {
            it.setContent {
                IxneriaTvApp(state, onDownloadUpdate = { calls += "download" }, onCancelDownload = { calls += "cancel" }, onRetryUpdate = { calls += "retry" })
            }
        }
        compose.onNodeWithText("Nastavení").performClick()
        compose.onNodeWithText("Dostupná aktualizace").assertExists()
        // 150 000 bytes / 1024 = 146.48, shown as 146 KB.
        compose.onNodeWithText("Verze 0.5.2 je připravena ke stažení. Velikost: 146 KB.").assertExists()
        compose.onNodeWithText("Stáhnout").performClick()
        state = OtaUiState.Downloading(update, 65_536, apk.size.toLong())
        compose.onNodeWithText("Zrušit").performScrollTo().performClick()
        state = OtaUiState.Failure(OtaFailureKind.NETWORK.userMessage)
        compose.onNodeWithText("Zkusit znovu").performScrollTo().performClick()
        assertEquals(listOf("download", "cancel", "retry"), calls)
    }

    @Test
    fun checksDownloadsVerifiesAndInstallsANewerSignedVersion() {
        // The install step below resolves a FileProvider URI, so the cache left by an earlier
        // test's context is emptied first.
        clearFileProviderCache()
        setInstalledVersionCode(17)
        val updater = updater(UpdateServer(server.manifest(server.fields(apk))))
        updater.checkForUpdates()
        val update = (states.last() as OtaUiState.Available).update
        // The 150 000 bytes arrive in chunks of at most 65 536. Once size, digest and metadata
        // pass, the last state is Verified.
        updater.downloadUpdate()
        assertTrue(states.any { it is OtaUiState.Downloading && it.downloadedBytes == 65_536L })
        assertEquals(OtaUiState.Verified(update), states.last())

        // Without install permission, the updater opens the unknown-sources settings screen. On
        // resume, with permission granted, it goes back to Verified.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        updater.installVerifiedUpdate()
        assertEquals(OtaUiState.NeedsPermission(update), states.last())
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        updater.onResume()
        assertTrue(states.last() is OtaUiState.Verified)

        updater.installVerifiedUpdate()
        assertEquals(OtaUiState.AwaitingInstaller(update), states.last())
        val installer = shadowOf(activity).nextStartedActivity
        @Suppress("DEPRECATION")
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.action)
        // The installer receives a FileProvider content URI for the candidate file, with read
        // permission granted, rather than a file path.
        assertEquals("content://cz.ixneria.tv.ota.fileprovider/ota/candidate-18.apk", installer.data.toString())
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Resuming while version 17 is still installed means the installer ended without
        // installing, so the update stays Verified with a retry message. Once 18 is installed,
        // resuming reports Installed.
        updater.onResume()
        assertEquals(OtaUiState.Verified(update, "Instalace nebyla dokončena. Můžeš ji zkusit znovu."), states.last())
        setInstalledVersionCode(18)
        updater.onResume()
        assertEquals(OtaUiState.Installed("0.5.2"), states.last())
    }

    @Test
    fun aVersionNotAboveTheInstalledOneIsCurrent() {
        setInstalledVersionCode(17)
        // Version 17 against an installed 17 is not newer, so the check ends at Current.
        updater(UpdateServer(server.manifest(server.fields(apk, versionCode = 17)))).checkForUpdates()
        assertEquals(OtaUiState.Current("0.5.1"), states.last())
    }

    @Test
    fun failedChecksShowTheirKindAndRetryChecksAgain() {
        // This manifest is signed by another fresh key, so verification against the configured key
        // fails as SIGNATURE. Once a validly signed manifest is served, retry repeats the check.
        val update = UpdateServer(UpdateServerKey().manifest(server.fields(apk)))
        val updater = updater(update)
        updater.checkForUpdates()
        assertEquals(OtaUiState.Failure(OtaFailureKind.SIGNATURE.userMessage), states.last())
        update.manifest = server.manifest(server.fields(apk))
        updater.retry()
        assertTrue(states.last() is OtaUiState.Available)

        // Everything except readManifest goes to update; the IOException it throws surfaces as a
        // NETWORK failure.
        val offline = updater(object : OtaTransport by update {
            override fun readManifest(url: String, maxBytes: Int): ByteArray = throw IOException("offline")
        })
        offline.checkForUpdates()
        assertEquals(OtaUiState.Failure(OtaFailureKind.NETWORK.userMessage), states.last())
    }

    @Test
    fun aShortOrForeignApkFailsAndRetryDownloadsAgain() {
        setInstalledVersionCode(17)
        // Serving only 100 000 of the 150 000 bytes fails as APK. With the full bytes restored,
        // retry downloads a second time and verifies.
        val update = UpdateServer(server.manifest(server.fields(apk)), apkBytes = apk.copyOf(100_000))
        val updater = updater(update)
        updater.checkForUpdates()
        updater.downloadUpdate()
        assertEquals(OtaUiState.Failure(OtaFailureKind.APK.userMessage), states.last())
        update.apkBytes = apk
        updater.retry()
        assertEquals(2, update.downloads)
        assertTrue(states.last() is OtaUiState.Verified)

        // The bytes are right, but inspection reports a different signer digest, so the download
        // still fails as APK.
        val foreign = updater(update, OtaApkMetadata("cz.ixneria.tv", 18, "00".repeat(32)))
        foreign.checkForUpdates()
        foreign.downloadUpdate()
        assertEquals(OtaUiState.Failure(OtaFailureKind.APK.userMessage), states.last())
    }

    @Test
    fun cancellingTheDownloadGoesBackToTheOffer() {
        setInstalledVersionCode(17)
        val update = UpdateServer(server.manifest(server.fields(apk)))
        val updater = updater(update)
        // Cancelling after the first chunk makes the next chunk throw CANCELED, which the updater
        // turns back into the offer with a message. Dismissing the offer leads to Idle.
        update.onChunk = updater::cancelDownload
        updater.checkForUpdates()
        updater.downloadUpdate()
        val offer = states.last() as OtaUiState.Available
        assertEquals("Stahování bylo zrušeno. Aktualizaci lze stáhnout znovu.", offer.message)
        updater.cancelAvailableUpdate()
        assertEquals(OtaUiState.Idle, states.last())
    }
}
