/*
 * Sealed set of states for the over-the-air update screen; once an update is known, the later
 * states carry its OtaManifestV1 so the details stay available from download through install.
 */
package cz.ixneria.tv.ota

sealed interface OtaUiState {
    data object Idle : OtaUiState

    data object Checking : OtaUiState

    data class Failure(
        val message: String,
    ) : OtaUiState

    data class Current(
        val versionName: String,
    ) : OtaUiState

    data class Available(
        val update: OtaManifestV1,
        val message: String? = null,
    ) : OtaUiState

    /**
     * Byte counts for a progress display, e.g. 512 of 2048 downloaded bytes reads as 25 percent.
     */
    data class Downloading(
        val update: OtaManifestV1,
        val downloadedBytes: Long,
        val totalBytes: Long,
    ) : OtaUiState

    data class Verifying(
        val update: OtaManifestV1,
    ) : OtaUiState

    data class Verified(
        val update: OtaManifestV1,
        val message: String? = null,
    ) : OtaUiState

    /**
     * Keeps the manifest while a permission is still needed, so the flow can continue with the
     * same update.
     */
    data class NeedsPermission(
        val update: OtaManifestV1,
    ) : OtaUiState

    data class AwaitingInstaller(
        val update: OtaManifestV1,
    ) : OtaUiState

    data class Installed(
        val versionName: String,
    ) : OtaUiState

    data class Disabled(
        val message: String,
    ) : OtaUiState
}
