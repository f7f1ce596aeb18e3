/*
 * Declares the platform hooks the OTA flow relies on: installed-version lookup, APK inspection,
 * install-permission handling and installer launch, plus a cache directory.
 */
package cz.ixneria.tv.ota

import android.content.pm.PackageManager
import java.io.File

/** Platform operations used by the OTA flow. */
internal interface OtaEnvironment {
    val packageName: String
    val apiLevel: Int
    val cacheDirectory: File

    @Throws(PackageManager.NameNotFoundException::class)
    fun installedVersionCode(): Long
    fun installedVersionName(): String
    fun inspectApk(file: File): OtaApkMetadata?
    fun canRequestPackageInstalls(): Boolean
    fun openUnknownSourcesSettings()
    fun launchInstaller(file: File): OtaInstallResult
}
