/*
 * Validates the OTA manifest URL, public key text and APK signer digest, reporting the first
 * failing check as a Czech message. isConfigured is true only when configurationError returns
 * null, and publicKeyDer decodes the key only after that check passes.
 */
package cz.ixneria.tv.ota

import java.net.URI
import java.util.Locale

/**
 * OTA configuration. Empty trust anchors leave OTA unavailable.
 */
data class OtaConfiguration(
    val manifestUrl: String,
    val publicKeyDerBase64: String,
    val expectedApkSignerSha256: String,
) {
    val isConfigured: Boolean get() = configurationError() == null

    fun configurationError(): String? = when {
        !isPublicHttpsUrl(manifestUrl) -> "Není nastavena platná HTTPS adresa aktualizací."
        // Accepts 40 to 64 Base64 characters plus up to two '=' pads, so the strict decoder can
        // still reject a key whose length is not a multiple of four.
        !publicKeyDerBase64.matches(Regex("[A-Za-z0-9+/]{40,64}={0,2}")) ->
            "Není nastaven platný veřejný OTA klíč."
        !expectedApkSignerSha256.matches(Regex("[0-9a-fA-F]{64}")) ->
            "Není nastaven otisk podpisu APK."
        else -> null
    }

    fun publicKeyDer(): ByteArray {
        check(isConfigured) { "OTA není nakonfigurováno." }
        return OtaBase64.decode(publicKeyDerBase64)
    }

    companion object {
        fun isPublicHttpsUrl(value: String): Boolean = runCatching {
            val uri = URI(value)
            // A missing host returns false, and a trailing dot is stripped so "example.com." is
            // rejected like "example.com".
            val host = uri.host?.lowercase(Locale.ROOT)?.trimEnd('.') ?: return false
            // Requiring a dot rejects single-label hosts; any URI parse error makes runCatching
            // return false.
            uri.scheme.equals("https", ignoreCase = true) && uri.userInfo == null &&
                uri.fragment == null && host.contains('.') && !isReservedOrLocalHost(host)
        }.getOrDefault(false)

        private fun isReservedOrLocalHost(host: String): Boolean = host == "localhost" ||
            host.endsWith(".localhost") || host.endsWith(".local") || host.endsWith(".internal") ||
            host.endsWith(".lan") || host.endsWith(".home.arpa") || host.endsWith(".invalid") ||
            host.endsWith(".test") || host.endsWith(".example") ||
            host in setOf("example.com", "example.net", "example.org")
    }
}
