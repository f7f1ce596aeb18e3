/*
 * Implements OtaEnvironment on top of an Activity by answering version, package and
 * cache-directory queries and by handing a downloaded APK to the system installer. inspectApk
 * reads an archive's package name and version code, plus a SHA-256 hex digest of its signing
 * certificate, and it refuses to run on devices older than P. launchInstaller checks the
 * unknown-sources permission first on O and later. If the permission is missing, it opens that
 * settings screen instead of starting the install.
 */
package cz.ixneria.tv.ota

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest

internal class AndroidOtaEnvironment(private val activity: Activity) : OtaEnvironment {
    override val apiLevel: Int get() = Build.VERSION.SDK_INT
    override val packageName: String get() = activity.packageName
    override val cacheDirectory: File get() = activity.cacheDir

    override fun installedVersionCode(): Long {
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.packageManager.getPackageInfo(activity.packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            activity.packageManager.getPackageInfo(activity.packageName, 0)
        }
        // From P onward, longVersionCode also carries the major-version bits. Older devices only
        // have the int versionCode, which is widened here.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    }

    @Suppress("DEPRECATION")
    override fun installedVersionName(): String =
        activity.packageManager.getPackageInfo(activity.packageName, 0).versionName.orEmpty()

    override fun inspectApk(file: File): OtaApkMetadata {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) throw OtaException(OtaFailureKind.APK)
        val info = activity.packageManager.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: throw OtaException(OtaFailureKind.APK)
        val signers = info.signingInfo?.apkContentsSigners ?: throw OtaException(OtaFailureKind.APK)
        // A missing signer list, or anything other than exactly one signer, is an APK failure, so
        // the digest always describes a single certificate.
        if (signers.size != 1) throw OtaException(OtaFailureKind.APK)
        // Each byte is masked to 0..255, so a negative byte still formats as two lowercase hex
        // digits; for example, -1 becomes "ff".
        val digest = MessageDigest.getInstance("SHA-256").digest(signers.single().toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        return OtaApkMetadata(info.packageName.orEmpty(), info.longVersionCode, digest)
    }

    override fun canRequestPackageInstalls() =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.packageManager.canRequestPackageInstalls()

    override fun openUnknownSourcesSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
    }

    override fun launchInstaller(file: File): OtaInstallResult {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            openUnknownSourcesSettings()
            return OtaInstallResult.PERMISSION_SETTINGS_OPENED
        }
        // The authority must match a FileProvider declared for this package. The read-URI grant
        // lets the installer open the resulting content URI.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.ota.fileprovider", file)
        activity.startActivity(Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
        return OtaInstallResult.INSTALLER_OPENED
    }
}
