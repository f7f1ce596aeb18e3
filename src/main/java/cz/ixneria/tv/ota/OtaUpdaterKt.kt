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
