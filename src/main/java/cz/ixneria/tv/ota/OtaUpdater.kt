/*
 * Runs an in-app update through checking, downloading, verifying and installing, and reports each
 * step to the listener as an OtaUiState. The check and download work runs on the worker executor,
 * and the busy flag lets only one of those jobs run at a time; install and resume work runs on the
 * caller's thread. A successful check sets pendingUpdate and a successful download sets
 * verifiedApk, and installing needs both. retryAction records which step retry repeats, and close
 * silences callbacks, cancels transfers and invokes closeWorker when one is given.
 */
package cz.ixneria.tv.ota

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Executors and the manifest parser are injected; by default the parser calls
 * OtaManifestV1.parseAndVerify with the raw bytes, this app's package name and the configured
 * public key.
 */
internal class OtaUpdater(
    private val config: OtaConfiguration,
    private val environment: OtaEnvironment,
    private val transport: OtaTransport,
    private val listener: (OtaUiState) -> Unit,
    private val worker: Executor,
    private val callbackExecutor: Executor,
    private val closeWorker: (() -> Unit)? = null,
    private val manifestParser: (ByteArray, String, ByteArray) -> OtaManifestV1 = { bytes, packageName, key ->
        OtaManifestV1.parseAndVerify(bytes, packageName, key)
    },
) {
    // Taken by compareAndSet when a check or download starts, and released in that job's finally
    // block or when submitting the job throws; install only reads it, so it does not start while a
    // worker job holds it.
    private val busy = AtomicBoolean(false)
    // Cleared when each check or download starts and set by cancelDownload and close; the
    // transport's cancel lambda and sha256 both poll it.
    private val cancelled = AtomicBoolean(false)

    // Never reset once set, so after close publish drops every state and canUseOta refuses every
    // entry point.
    @Volatile private var closed = false
    // Computed while the object is built; cancelDownload and cancelAvailableUpdate act only when
    // this matches the state they expect.
    @Volatile private var currentState: OtaUiState = initialState()
    @Volatile private var pendingUpdate: OtaManifestV1? = null
    @Volatile private var verifiedApk: File? = null
    @Volatile private var retryAction: RetryAction? = null
    // These two flags tell onResume whether the user left for the permission settings or for the
    // system installer.
    @Volatile private var permissionPending = false
    @Volatile private var installerPending = false

    fun state(): OtaUiState = currentState

    fun checkForUpdates() {
        // canUseOta may republish a Disabled state before this returns.
        if (!canUseOta() || !busy.compareAndSet(false, true)) return
        retryAction = RetryAction.CHECK
        cancelled.set(false)
        publish(OtaUiState.Checking)
        execute {
            try {
                val publicKey = config.publicKeyDer()
                validatePublicKey(publicKey)
                // The manifest read is capped at MAX_MANIFEST_BYTES (64 KiB), and the bytes are
                // parsed and verified before anything is stored.
                val manifest = transport.readManifest(config.manifestUrl, MAX_MANIFEST_BYTES)
                    .let { manifestParser(it, environment.packageName, publicKey) }
                // A new manifest drops any earlier verified APK. With installed version 41, a
                // manifest versionCode of 41 gives Current and clears the update again, while 42
                // gives Available.
                pendingUpdate = manifest
                verifiedApk = null
                installerPending = false
                val installedVersion = environment.installedVersionCode()
                if (manifest.versionCode <= installedVersion) {
                    pendingUpdate = null
                    retryAction = null
                    publish(OtaUiState.Current(environment.installedVersionName()))
                } else {
                    retryAction = RetryAction.DOWNLOAD
                    publish(OtaUiState.Available(manifest))
                }
            } catch (error: Exception) {
                // A key, transport or parse failure keeps its OtaException kind, and any other
                // exception counts as NETWORK.
                publishFailure(error, OtaFailureKind.NETWORK)
            } finally {
                busy.set(false)
            }
        }
    }

    fun downloadUpdate() {
        if (!canUseOta()) return
        val update = pendingUpdate ?: return
        if (!busy.compareAndSet(false, true)) return
        retryAction = RetryAction.DOWNLOAD
        cancelled.set(false)
        publish(OtaUiState.Downloading(update, downloadedBytes = 0L, totalBytes = update.fields.apkSize))
        execute {
            val folder = File(environment.cacheDirectory, "ota")
            // For versionCode 42 the download goes to candidate-42.part, which becomes
            // candidate-42.apk only after every check passes.
            val temporary = File(folder, "candidate-${update.versionCode}.part")
            var verified: File? = null
            try {
                requirePrivateOtaDirectory(folder)
                // A leftover partial file is removed so the download always starts from an empty
                // target.
                if (temporary.exists() && !temporary.delete()) throw OtaException(OtaFailureKind.APK)
                transport.download(
                    url = update.fields.apkUrl,
                    target = temporary,
                    expectedBytes = update.fields.apkSize,
                    onProgress = { downloaded ->
                        if (!closed && !cancelled.get()) {
                            // Progress is clamped to the manifest size, so 12 MB received against
                            // a size of 10 MB is shown as 10 MB.
                            publish(
                                OtaUiState.Downloading(
                                    update,
                                    downloaded.coerceAtMost(update.fields.apkSize),
                                    update.fields.apkSize,
                                ),
                            )
                        }
                    },
                    cancelled = { cancelled.get() || closed || Thread.currentThread().isInterrupted },
                )
                // A cancel that arrives after the transport returns still stops the job before
                // hashing starts.
                if (cancelled.get() || closed) throw OtaException(OtaFailureKind.CANCELED)
                publish(OtaUiState.Verifying(update))
                val actualDigest = sha256(temporary)
                // The size must match exactly, and the hex digest is compared without regard to
                // case.
                if (
                    !downloadedApkMatches(
                        byteCount = temporary.length(),
                        actualSha256 = actualDigest,
                        expectedBytes = update.fields.apkSize,
                        expectedSha256 = update.fields.apkSha256,
                    )
                ) {
                    throw OtaException(OtaFailureKind.APK)
                }
                // An OtaException from inspection keeps its kind, and any other exception becomes
                // an APK failure.
                val apk = try {
                    environment.inspectApk(temporary)
                } catch (error: OtaException) {
                    throw error
                } catch (error: Exception) {
                    throw OtaException(OtaFailureKind.APK, error)
                }
                // Package name, versionCode and signer digest must all match, and null metadata
                // never matches.
                if (
                    !verifiedApkMetadataMatches(
                        apk = apk,
                        expectedPackageName = environment.packageName,
                        expectedVersionCode = update.versionCode,
                        expectedSignerSha256 = config.expectedApkSignerSha256,
                    )
                ) {
                    throw OtaException(OtaFailureKind.APK)
                }
                verified = File(folder, "candidate-${update.versionCode}.apk")
                // Any older candidate with the same version is removed so the rename can take its
                // place.
                if (verified.exists() && !verified.delete()) throw OtaException(OtaFailureKind.APK)
                if (!temporary.renameTo(verified)) throw OtaException(OtaFailureKind.APK)
                // The APK is published as verified only after the rename succeeds, and both
                // pending flags start cleared for the new install attempt.
                verifiedApk = verified
                permissionPending = false
                installerPending = false
                retryAction = RetryAction.INSTALL
                publish(OtaUiState.Verified(update))
            } catch (error: Exception) {
                // The partial file is always removed. The renamed APK is removed only if it had
                // not yet been stored in verifiedApk, so an APK that was already published
                // survives a later error.
                temporary.delete()
                if (verified != null && verifiedApk !== verified) verified.delete()
                // A cancel or interrupt goes back to Available, keeping pendingUpdate and the
                // DOWNLOAD retry. Every other error goes through publishFailure.
                if (cancelled.get() || error is InterruptedException || error is OtaException && error.kind == OtaFailureKind.CANCELED) {
                    publish(OtaUiState.Available(update, "Stahování bylo zrušeno. Aktualizaci lze stáhnout znovu."))
                } else {
                    publishFailure(error, OtaFailureKind.NETWORK)
                }
            } finally {
                busy.set(false)
            }
        }
    }

    fun cancelDownload() {
        // Once Verifying has been published this returns, and hashing then only stops on close or
        // an interrupt.
        if (currentState !is OtaUiState.Downloading) return
        cancelled.set(true)
        transport.cancel()
    }

    fun installVerifiedUpdate() {
        if (!canUseOta()) return
        val update = pendingUpdate ?: return
        // Installing needs both a pending manifest and a verified file, and it is refused while a
        // worker job holds busy.
        val apk = verifiedApk ?: return
        if (busy.get()) return
        retryAction = RetryAction.INSTALL
        try {
            // The file is checked again right before use, because it sits on disk between
            // verification and install.
            requirePrivateOtaFile(apk)
            // On API level O and above, without permission to install packages, the settings
            // screen opens and permissionPending is set so that onResume checks again.
            if (environment.apiLevel >= Build.VERSION_CODES.O && !environment.canRequestPackageInstalls()) {
                permissionPending = true
                environment.openUnknownSourcesSettings()
                publish(OtaUiState.NeedsPermission(update))
                return
            }
            when (environment.launchInstaller(apk)) {
                OtaInstallResult.INSTALLER_OPENED -> {
                    permissionPending = false
                    installerPending = true
                    publish(OtaUiState.AwaitingInstaller(update))
                }
                OtaInstallResult.PERMISSION_SETTINGS_OPENED -> {
                    permissionPending = true
                    publish(OtaUiState.NeedsPermission(update))
                }
            }
        } catch (error: Exception) {
            publishFailure(error, OtaFailureKind.INSTALL)
        }
    }

    // Meant for the activity's resume. It does nothing unless a verified APK is waiting for
    // install.
    fun onResume() {
        if (closed) return
        val update = pendingUpdate ?: return
        val apk = verifiedApk ?: return
        try {
            // An installed version at or above the manifest's means the install worked: the APK is
            // deleted and all update state is cleared.
            if (environment.installedVersionCode() >= update.versionCode) {
                apk.delete()
                verifiedApk = null
                pendingUpdate = null
                permissionPending = false
                installerPending = false
                retryAction = null
                publish(OtaUiState.Installed(update.versionName))
            } else if (permissionPending) {
                permissionPending = false
                // Below API level O no permission is needed, so returning from settings counts as
                // allowed.
                val allowed = environment.apiLevel < Build.VERSION_CODES.O || environment.canRequestPackageInstalls()
                retryAction = RetryAction.INSTALL
                publish(
                    if (allowed) {
                        OtaUiState.Verified(
                            update,
                            "Oprávnění je připravené. Klepni na Instalovat a potvrď instalaci v Androidu.",
                        )
                    } else {
                        OtaUiState.NeedsPermission(update)
                    },
                )
            } else if (installerPending) {
                // Returning from the installer without a version change offers the install again.
                installerPending = false
                retryAction = RetryAction.INSTALL
                publish(OtaUiState.Verified(update, "Instalace nebyla dokončena. Můžeš ji zkusit znovu."))
            }
        } catch (error: Exception) {
            // Any failure while reading install state keeps the verified APK offered for install.
            retryAction = RetryAction.INSTALL
            publish(OtaUiState.Verified(update, "Stav instalace nelze ověřit. Zkus instalaci znovu."))
        }
    }

    fun cancelAvailableUpdate() {
        if (currentState is OtaUiState.Available) {
            pendingUpdate = null
            retryAction = null
            publish(OtaUiState.Idle)
        }
    }

    fun retry() {
        // A null action falls back to a fresh check.
        when (retryAction) {
            null,
            RetryAction.CHECK,
            -> checkForUpdates()
            RetryAction.DOWNLOAD -> downloadUpdate()
            RetryAction.INSTALL -> installVerifiedUpdate()
        }
    }

    fun close() {
        // closed is set first, so states that the stopping worker publishes are dropped.
        closed = true
        cancelled.set(true)
        transport.cancel()
        closeWorker?.invoke()
    }

    // The API level is checked first, then missing configuration, then whether the public key
    // parses; a key that does not parse disables updates.
    private fun initialState(): OtaUiState = when {
        environment.apiLevel < MIN_OTA_API -> OtaUiState.Disabled(
            "Aktualizace přímo v aplikaci vyžadují Android 13 (API 33) nebo novější. Televizní funkce zůstávají dostupné.",
        )
        config.configurationError() != null -> OtaUiState.Disabled("Aktualizace aplikace nejsou nakonfigurovány.")
        else -> try {
            validatePublicKey(config.publicKeyDer())
            OtaUiState.Idle
        } catch (_: Exception) {
            OtaUiState.Disabled("Konfigurace aktualizací není platná.")
        }
    }

    // This repeats the API and configuration checks on every call and republishes Disabled when
    // one fails; it does not parse the key.
    private fun canUseOta(): Boolean {
        if (closed) return false
        if (environment.apiLevel < MIN_OTA_API) {
            publish(initialState())
            return false
        }
        if (config.configurationError() != null) {
            publish(initialState())
            return false
        }
        return true
    }

    private fun execute(operation: () -> Unit) {
        try {
            worker.execute { operation() }
        } catch (_: Exception) {
            // If the executor rejects the job, for example after shutdownNow, busy is released
            // here because no job will release it.
            busy.set(false)
            publish(OtaUiState.Failure("Aktualizaci se nepodařilo spustit. Zkus to znovu."))
        }
    }

    private fun publish(next: OtaUiState) {
        if (closed) return
        // currentState changes at once. The listener runs later on callbackExecutor and checks
        // closed again, so callbacks queued before close are dropped.
        currentState = next
        callbackExecutor.execute { if (!closed) listener(next) }
    }

    private fun publishFailure(error: Exception, fallback: OtaFailureKind) {
        val kind = (error as? OtaException)?.kind ?: fallback
        // Retry resumes from the furthest step reached: after a failed download with pendingUpdate
        // set and no verified APK, retry means DOWNLOAD.
        retryAction = when {
            verifiedApk != null -> RetryAction.INSTALL
            pendingUpdate != null -> RetryAction.DOWNLOAD
            else -> RetryAction.CHECK
        }
        publish(OtaUiState.Failure(kind.userMessage))
    }

    // The OTA folder must resolve to a real directory inside the app's cache directory.
    private fun requirePrivateOtaDirectory(folder: File) {
        if (!folder.exists() && !folder.mkdirs()) throw OtaException(OtaFailureKind.APK)
        val root = environment.cacheDirectory.canonicalFile
        val canonical = folder.canonicalFile
        // The prefix includes the separator, so with a root of /data/cache the folder
        // /data/cache2/ota fails, because it does not start with /data/cache/.
        if (!canonical.path.startsWith("${root.path}${File.separator}") || !canonical.isDirectory) {
            throw OtaException(OtaFailureKind.APK)
        }
    }

    // The APK handed to the installer must be a non-empty file inside the private OTA folder.
    private fun requirePrivateOtaFile(file: File) {
        val folder = File(environment.cacheDirectory, "ota").canonicalFile
        val canonical = file.canonicalFile
        // The file must resolve inside the OTA folder, be a regular file and be longer than zero
        // bytes.
        if (!canonical.path.startsWith("${folder.path}${File.separator}") || !canonical.isFile || canonical.length() <= 0L) {
            throw OtaException(OtaFailureKind.APK)
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val completed = file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            // The file is read in 64 KiB chunks, and the loop stops early when a cancel or an
            // interrupt shows up.
            while (!cancelled.get() && !Thread.currentThread().isInterrupted) {
                val count = input.read(buffer)
                // End of file exits the use block with true, while leaving the loop through the
                // flags gives false, which becomes CANCELED.
                if (count < 0) return@use true
                digest.update(buffer, 0, count)
            }
            false
        }
        if (!completed) throw OtaException(OtaFailureKind.CANCELED)
        // Each byte is masked to 0–255 and written as two lowercase hex digits, so the byte -1
        // becomes "ff".
        return digest.digest().joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }
    }

    private fun validatePublicKey(der: ByteArray) {
        if (environment.apiLevel < MIN_OTA_API) throw OtaException(OtaFailureKind.SIGNATURE)
        // The bytes must parse as an X.509-encoded Ed25519 public key, or KeyFactory throws.
        KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(der))
    }

    private enum class RetryAction { CHECK, DOWNLOAD, INSTALL }

    companion object {
        internal const val MIN_OTA_API = 33

        /**
         * The largest manifest body the transport is asked to read.
         */
        private const val MAX_MANIFEST_BYTES = 64 * 1024

        /**
         * Jobs run on one daemon thread and callbacks are posted to the main looper. close calls
         * shutdownNow, which interrupts a running job; the download and the hash both poll for
         * that interrupt.
         */
        fun forActivity(activity: Activity, listener: (OtaUiState) -> Unit): OtaUpdater {
            val worker = Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, "OtaWorker").apply { isDaemon = true }
            }
            val callbacks = Handler(Looper.getMainLooper())
            return OtaUpdater(
                config = OtaUpdateConfig.value,
                environment = AndroidOtaEnvironment(activity),
                transport = HttpsOtaTransport(),
                listener = listener,
                worker = worker,
                callbackExecutor = Executor { callbacks.post(it) },
                closeWorker = worker::shutdownNow,
            )
        }
    }
}
