/*
 * Fetches the update manifest and the APK over HTTPS with hard size limits. Both calls go through
 * withConnection, which checks the URL, opens the connection with redirects and caches off,
 * requires HTTP 200, runs the caller's reader and disconnects afterwards whether it succeeds or
 * fails. The open connection is held in an atomic reference, so cancel can disconnect it from
 * another thread while a read is in progress.
 */
package cz.ixneria.tv.ota

import cz.ixneria.tv.playlist.PublicStreamUrlPolicy
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection

internal class HttpsOtaTransport : OtaTransport {
    private val activeConnection = AtomicReference<HttpsURLConnection?>(null)

    override fun readManifest(url: String, maxBytes: Int): ByteArray = withConnection(url, 12_000, 20_000) { connection ->
        if (connection.contentLengthLong > maxBytes) throw OtaException(OtaFailureKind.MANIFEST)
        val output = ByteArrayOutputStream()
        connection.inputStream.use { input ->
            val buffer = ByteArray(4_096)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The limit is checked before writing, so the buffer never grows past maxBytes.
                // For example, with maxBytes 10000 and 8192 bytes already held, a 4096-byte read
                // fails.
                if (output.size() + read > maxBytes) throw OtaException(OtaFailureKind.MANIFEST)
                output.write(buffer, 0, read)
            }
        }
        output.toByteArray()
    }

    override fun download(url: String, target: File, expectedBytes: Long, onProgress: (Long) -> Unit, cancelled: () -> Boolean) {
        withConnection(url, 15_000, 30_000) { connection ->
            if (connection.contentLengthLong > expectedBytes) throw OtaException(OtaFailureKind.APK)
            var written = 0L
            target.outputStream().use { output ->
                connection.inputStream.use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // This is polled before each read. A read that is already blocked ends
                        // only when cancel() disconnects the connection, and the resulting IO
                        // error surfaces as a NETWORK failure.
                        if (cancelled() || Thread.currentThread().isInterrupted) throw OtaException(OtaFailureKind.CANCELED)
                        val read = input.read(buffer)
                        if (read < 0) break
                        written += read
                        if (written > expectedBytes) throw OtaException(OtaFailureKind.APK)
                        output.write(buffer, 0, read)
                        onProgress(written)
                    }
                }
            }
            // A short body fails just like an oversized one, so the byte count must match exactly.
            if (written != expectedBytes) throw OtaException(OtaFailureKind.APK)
        }
    }

    override fun cancel() {
        activeConnection.getAndSet(null)?.disconnect()
    }

    private fun <T> withConnection(url: String, connectTimeout: Int, readTimeout: Int, block: (HttpsURLConnection) -> T): T {
        try {
            if (!OtaConfiguration.isPublicHttpsUrl(url) || !PublicStreamUrlPolicy.isStructurallyAllowed(url)) throw OtaException(OtaFailureKind.NETWORK)
            PublicStreamUrlPolicy.requirePublic(url)
            val connection = (URL(url).openConnection() as? HttpsURLConnection) ?: throw OtaException(OtaFailureKind.NETWORK)
            activeConnection.set(connection)
            // With redirects off, a 3xx response fails the HTTP 200 check instead of moving the
            // request to a URL that skipped the checks above.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = connectTimeout
            connection.readTimeout = readTimeout
            connection.useCaches = false
            connection.setRequestProperty("Accept-Encoding", "identity")
            if (connection.responseCode != HttpsURLConnection.HTTP_OK) throw OtaException(OtaFailureKind.NETWORK)
            return block(connection)
        } catch (error: OtaException) {
            throw error
        } catch (error: Exception) {
            throw OtaException(OtaFailureKind.NETWORK, error)
        } finally {
            activeConnection.getAndSet(null)?.disconnect()
        }
    }
}
