/*
 * Carries the package name, version code and signer SHA-256 reported for an APK.
 */
package cz.ixneria.tv.ota

internal data class OtaApkMetadata(
    val packageName: String,
    val versionCode: Long,
    val signerSha256: String,
)
