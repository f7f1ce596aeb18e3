@file:JvmName("OtaUpdaterKt")

package cz.ixneria.tv.ota

/**
 * Uses the same API gate as OtaUpdater, but checks only isConfigured and does not parse the key.
 */
internal fun validateOtaConfiguration(config: OtaConfiguration, apiLevel: Int): OtaUiState = when {
    apiLevel < OtaUpdater.MIN_OTA_API -> OtaUiState.Disabled(
        "Aktualizace přímo v aplikaci vyžadují Android 13 (API 33) nebo novější. Televizní funkce zůstávají dostupné.",
    )
    !config.isConfigured -> OtaUiState.Disabled("Aktualizace aplikace nejsou nakonfigurovány.")
    else -> OtaUiState.Idle
}

/**
 * The downloaded file must have exactly the manifest's size and SHA-256 (hex, any case).
 */
internal fun downloadedApkMatches(byteCount: Long, actualSha256: String, expectedBytes: Long, expectedSha256: String): Boolean =
    byteCount == expectedBytes && actualSha256.equals(expectedSha256, ignoreCase = true)

/**
 * The APK must be this app, at the manifest's versionCode, signed by the configured certificate. An
 * APK that could not be read (null) never matches.
 */
internal fun verifiedApkMetadataMatches(
    apk: OtaApkMetadata?,
    expectedPackageName: String,
    expectedVersionCode: Long,
    expectedSignerSha256: String,
): Boolean = apk != null && apk.packageName == expectedPackageName && apk.versionCode == expectedVersionCode &&
    apk.signerSha256.equals(expectedSignerSha256, ignoreCase = true)
