/*
 * Lists the OTA failure categories and maps each one to the Czech text shown to the user.
 */
package cz.ixneria.tv.ota

enum class OtaFailureKind { NETWORK, MANIFEST, SIGNATURE, APK, INSTALL, CANCELED }

/**
 * The message that OtaUiState.Failure shows for the kind.
 */
val OtaFailureKind.userMessage: String
    get() = when (this) {
        // The when is an expression over the enum, so adding a kind without a message fails to
        // compile.
        OtaFailureKind.NETWORK -> "Server aktualizací není dostupný. Zkontroluj připojení a zkus to znovu."
        OtaFailureKind.MANIFEST -> "Popis aktualizace na serveru je neplatný."
        OtaFailureKind.SIGNATURE -> "Podpis aktualizace nesouhlasí, aktualizace byla odmítnuta."
        OtaFailureKind.APK -> "Stažený soubor aktualizace neprošel kontrolou."
        OtaFailureKind.INSTALL -> "Instalaci aktualizace se nepodařilo spustit."
        OtaFailureKind.CANCELED -> "Stahování aktualizace bylo zrušeno."
    }
