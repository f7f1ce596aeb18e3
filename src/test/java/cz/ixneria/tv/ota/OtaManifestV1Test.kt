/*
 * Signs manifests with a fresh Ed25519 key, as the update server would, and runs them through
 * OtaManifestV1.parseAndVerify. A good manifest reads back, while an edited field or a malformed
 * signature fails as SIGNATURE. A validly signed manifest that doesn't fit this app fails as
 * MANIFEST. Further tests check the size, digest and metadata comparisons made after download, and
 * that HttpsOtaTransport refuses loopback hosts before connecting.
 */
package cz.ixneria.tv.ota

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64

/** A key pair and signed manifests as the update server would publish them. */
internal class UpdateServerKey(val keys: KeyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()) {
    val publicKeyDer: ByteArray get() = keys.public.encoded

    /**
     * Digest and size are taken from apk, so the manifest agrees with the bytes a test later
     * serves.
     */
    fun fields(apk: ByteArray, versionCode: Long = 18, packageName: String = "cz.ixneria.tv", apkUrl: String = "https://updates.example.com/ixneria-tv.apk") =
        ManifestV1.Fields(sha256Hex(apk), apk.size.toLong(), apkUrl, packageName, "Opravy přehrávání.", 1, versionCode, "0.5.2")

    fun manifest(fields: ManifestV1.Fields): ByteArray {
        val signature = Signature.getInstance("Ed25519").run {
            initSign(keys.private)
            update(ManifestV1.canonical(fields))
            Base64.getEncoder().encodeToString(sign())
        }
        // The signature covers the canonical bytes. The published JSON is those bytes with their
        // last character, the closing brace, replaced by a signature member, which parseAndVerify
        // reads by name and leaves out of the signed data.
        return ManifestV1.canonical(fields).decodeToString().dropLast(1).plus(",\"signature\":\"$signature\"}").toByteArray()
    }
}

/**
 * Lowercase hex, two digits a byte, 64 characters in all: the form the apkSha256 pattern accepts.
 */
internal fun sha256Hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

private fun failureKind(block: () -> Unit) = assertThrows(OtaException::class.java, block).kind

class OtaManifestV1Test {
    private val server = UpdateServerKey()
    private val apk = ByteArray(4096) { it.toByte() }

    private fun parse(bytes: ByteArray) = OtaManifestV1.parseAndVerify(bytes, "cz.ixneria.tv", server.publicKeyDer)

    @Test
    fun readsASignedManifest() {
        val manifest = parse(server.manifest(server.fields(apk)))
        assertEquals(18L to "0.5.2", manifest.versionCode to manifest.versionName)
        assertEquals(sha256Hex(apk), manifest.fields.apkSha256)
    }

    @Test
    fun refusesAlteredManifestsAndMalformedSignaturesAsSignatureFailures() {
        // The edited JSON still parses, so the failure comes from the signature not verifying over
        // the changed fields.
        val tampered = server.manifest(server.fields(apk)).decodeToString().replace("\"versionCode\":18", "\"versionCode\":19")
        assertEquals(OtaFailureKind.SIGNATURE, failureKind { parse(tampered.toByteArray()) })
        // A signature that isn't valid Base64 also fails as SIGNATURE, because it is decoded
        // inside the verification step.
        val badBase64 = server.manifest(server.fields(apk)).decodeToString().replace(Regex("\"signature\":\"[^\"]*\""), "\"signature\":\"not*base64\"")
        assertEquals(OtaFailureKind.SIGNATURE, failureKind { parse(badBase64.toByteArray()) })
    }

    @Test
    fun refusesManifestsThatDoNotFitThisAppAsManifestFailures() {
        // Each of these is validly signed, so only the checks after verification can reject it: a
        // foreign package, schema 2, plain http, a .local host, a short digest and zero size. The
        // last input lacks most fields and fails while being read.
        assertEquals(OtaFailureKind.MANIFEST, failureKind { parse(server.manifest(server.fields(apk, packageName = "cz.jina.aplikace"))) })
        assertEquals(OtaFailureKind.MANIFEST, failureKind { parse(server.manifest(server.fields(apk).copy(schemaVersion = 2))) })
        assertEquals(OtaFailureKind.MANIFEST, failureKind { parse(server.manifest(server.fields(apk, apkUrl = "http://updates.example.com/a.apk"))) })
        assertEquals(OtaFailureKind.MANIFEST, failureKind { parse(server.manifest(server.fields(apk, apkUrl = "https://updates.local/a.apk"))) })
        assertEquals(OtaFailureKind.MANIFEST, failureKind { parse(server.manifest(server.fields(apk).copy(apkSha256 = "abc"))) })
        assertEquals(OtaFailureKind.MANIFEST, failureKind { parse(server.manifest(server.fields(apk).copy(apkSize = 0))) })
        assertEquals(OtaFailureKind.MANIFEST, failureKind { parse("{\"schemaVersion\":1}".toByteArray()) })
    }

    @Test
    fun downloadedApkMustMatchSizeAndDigest() {
        // A match needs equal sizes and equal digests, with the digests compared without regard to
        // case. One byte short, or the digest of other bytes, fails.
        assertTrue(downloadedApkMatches(4096, sha256Hex(apk), 4096, sha256Hex(apk).uppercase()))
        assertFalse(downloadedApkMatches(4095, sha256Hex(apk), 4096, sha256Hex(apk)))
        assertFalse(downloadedApkMatches(4096, sha256Hex(apk.copyOf(4095)), 4096, sha256Hex(apk)))
    }

    @Test
    fun verifiedApkMustBeThisAppAtTheVersionSignedByTheConfiguredSigner() {
        // Package, exact version code and signer digest must all agree, with the signer compared
        // ignoring case; null metadata doesn't match.
        val signer = "ab".repeat(32)
        val apk = OtaApkMetadata("cz.ixneria.tv", 18, signer)
        assertTrue(verifiedApkMetadataMatches(apk, "cz.ixneria.tv", 18, signer.uppercase()))
        assertFalse(verifiedApkMetadataMatches(null, "cz.ixneria.tv", 18, signer))
        assertFalse(verifiedApkMetadataMatches(apk.copy(packageName = "cz.jina"), "cz.ixneria.tv", 18, signer))
        assertFalse(verifiedApkMetadataMatches(apk.copy(versionCode = 17), "cz.ixneria.tv", 18, signer))
        assertFalse(verifiedApkMetadataMatches(apk.copy(signerSha256 = "cd".repeat(32)), "cz.ixneria.tv", 18, signer))
    }

    @Test
    fun httpsTransportRefusesLocalAndPrivateAddressesBeforeConnecting() {
        // If either call connected, accept() would return. Its 200 ms timeout shows that both
        // requests failed as NETWORK without reaching the socket.
        ServerSocket(0).use { socket ->
            socket.soTimeout = 200
            val transport = HttpsOtaTransport()
            assertEquals(OtaFailureKind.NETWORK, failureKind { transport.readManifest("https://localhost:${socket.localPort}/manifest.json", 1024) })
            val target = File.createTempFile("ota", ".part")
            assertEquals(OtaFailureKind.NETWORK, failureKind { transport.download("https://127.0.0.1:${socket.localPort}/a.apk", target, 10, {}, { false }) })
            assertThrows(SocketTimeoutException::class.java) { socket.accept() }
        }
    }
}
