package cz.ixneria.tv.ota

import org.json.JSONObject
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * An update manifest whose Ed25519 signature has been verified. The signed JSON object holds the
 * fields of ManifestV1.Fields and "signature", the Base64 signature over ManifestV1.canonical(fields).
 */
data class OtaManifestV1(val fields: ManifestV1.Fields) {
    val versionCode: Long get() = fields.versionCode
    val versionName: String get() = fields.versionName
    val releaseNotes: String get() = fields.releaseNotes

    companion object {
        /**
         * A manifest that can't be read or doesn't fit this app throws OtaException(MANIFEST); a
         * signature that is malformed or doesn't verify with publicKeyDer throws
         * OtaException(SIGNATURE).
         */
        fun parseAndVerify(bytes: ByteArray, packageName: String, publicKeyDer: ByteArray): OtaManifestV1 {
            val (fields, signature) = try {
                val json = JSONObject(bytes.decodeToString())
                ManifestV1.Fields(
                    apkSha256 = json.getString("apkSha256"),
                    apkSize = json.getLong("apkSize"),
                    apkUrl = json.getString("apkUrl"),
                    packageName = json.getString("packageName"),
                    releaseNotes = json.getString("releaseNotes"),
                    schemaVersion = json.getInt("schemaVersion"),
                    versionCode = json.getLong("versionCode"),
                    versionName = json.getString("versionName"),
                ) to json.getString("signature")
            } catch (error: Exception) {
                throw OtaException(OtaFailureKind.MANIFEST, error)
            }
            val verified = try {
                val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(publicKeyDer))
                Signature.getInstance("Ed25519").run {
                    initVerify(key)
                    update(ManifestV1.canonical(fields))
                    verify(OtaBase64.decode(signature))
                }
            } catch (error: Exception) {
                throw OtaException(OtaFailureKind.SIGNATURE, error)
            }
            if (!verified) throw OtaException(OtaFailureKind.SIGNATURE)
            if (
                fields.schemaVersion != 1 ||
                fields.packageName != packageName ||
                !OtaConfiguration.isPublicHttpsUrl(fields.apkUrl) ||
                !fields.apkSha256.matches(Regex("[0-9a-fA-F]{64}")) ||
                fields.apkSize <= 0L
            ) {
                throw OtaException(OtaFailureKind.MANIFEST)
            }
            return OtaManifestV1(fields)
        }
    }
}
