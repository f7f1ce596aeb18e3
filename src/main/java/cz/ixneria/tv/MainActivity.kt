/*
 * Hosts the Compose UI and links it to an OtaUpdater created in onCreate. The updater's state
 * feeds a Compose state field that drives IxneriaTvApp, and the UI's update actions call straight
 * back into updater methods. The updater also receives resume events and is closed on destroy.
 */
package cz.ixneria.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cz.ixneria.tv.ota.OtaUiState
import cz.ixneria.tv.ota.OtaUpdater
import cz.ixneria.tv.ui.IxneriaTvApp

class MainActivity : ComponentActivity() {
    private lateinit var otaUpdater: OtaUpdater
    /**
     * Reads of this delegate inside setContent are tracked, so each assignment recomposes the UI.
     */
    private var otaState: OtaUiState by mutableStateOf(OtaUiState.Idle)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each state the updater reports is written to the Compose-backed otaState, which
        // recomposes IxneriaTvApp.
        otaUpdater = OtaUpdater.forActivity(this) { otaState = it }
        // Seeds the field with the updater's current state.
        otaState = otaUpdater.state()
        setContent {
            IxneriaTvApp(
                otaState = otaState,
                onCheckUpdates = otaUpdater::checkForUpdates,
                onDownloadUpdate = otaUpdater::downloadUpdate,
                onCancelDownload = otaUpdater::cancelDownload,
                onCancelAvailable = otaUpdater::cancelAvailableUpdate,
                onInstallUpdate = otaUpdater::installVerifiedUpdate,
                onRetryUpdate = otaUpdater::retry
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Guards against UninitializedPropertyAccessException if onCreate never assigned the
        // updater.
        if (::otaUpdater.isInitialized) {
            otaUpdater.onResume()
        }
    }

    override fun onDestroy() {
        // Closes the updater before the superclass teardown runs.
        if (::otaUpdater.isInitialized) {
            otaUpdater.close()
        }
        super.onDestroy()
    }
}
