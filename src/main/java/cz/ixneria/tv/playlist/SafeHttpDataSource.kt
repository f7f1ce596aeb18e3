/*
 * Media3 network data source that opens HTTP streams with HttpURLConnection and checks every URL,
 * including each redirect target, against PublicStreamUrlPolicy before connecting. open follows
 * redirects by hand, sends the DataSpec's method, headers, body and a Range header, and stores the
 * accepted connection, input stream, final URI and headers in fields used by read, getUri and
 * getResponseHeaders. close releases all of them and ends the transfer only if open started it.
 */
package cz.ixneria.tv.playlist

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import com.google.common.io.ByteStreams
import com.google.common.net.HttpHeaders
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

class SafeHttpDataSource : BaseDataSource(true) {
    private var input: InputStream? = null
    private var connection: HttpURLConnection? = null
    private var openedUri: Uri? = null
    private var openedDataSpec: DataSpec? = null
    private var headers: Map<String, List<String>> = emptyMap()
    /**
     * Set only after transferStarted, so close calls transferEnded once per started transfer.
     */
    private var transferIsOpen = false

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        openedDataSpec = dataSpec
        var uri = URI(dataSpec.uri.toString())
        var redirects = 0
        try {
            while (true) {
                PublicStreamUrlPolicy.requirePublic(uri.toASCIIString())
                val opened = URL(uri.toASCIIString()).openConnection() as? HttpURLConnection
                    ?: throw IOException("Nepodporovaný typ streamu.")
                connection = opened
                // The loop handles redirects itself, so requirePublic checks each Location before
                // any request is sent to it.
                opened.instanceFollowRedirects = false
                opened.connectTimeout = CONNECT_TIMEOUT_MS
                opened.readTimeout = READ_TIMEOUT_MS
                opened.requestMethod = dataSpec.httpMethod.methodName()
                opened.useCaches = false
                // Requests an unencoded body, so the skip count and Content-Length refer to the
                // stream bytes themselves.
                opened.setRequestProperty(HttpHeaders.ACCEPT_ENCODING, "identity")
                dataSpec.httpRequestHeaders.forEach { (name, value) -> opened.setRequestProperty(name, value) }
                // Example: position 100 with length 50 sends bytes=100-149, and position 100 with
                // an unset length sends bytes=100-. Position 0 with an unset length sends no Range
                // header.
                if (dataSpec.position > 0L || dataSpec.length != C.LENGTH_UNSET.toLong()) {
                    val end = if (dataSpec.length == C.LENGTH_UNSET.toLong()) "" else (dataSpec.position + dataSpec.length - 1).toString()
                    opened.setRequestProperty(HttpHeaders.RANGE, "bytes=${dataSpec.position}-$end")
                }
                val body = dataSpec.httpBody
                if (body != null) {
                    opened.doOutput = true
                    // Each redirect opens a new connection with the same method and headers, so
                    // the body is written again on every hop.
                    opened.outputStream.use { it.write(body) }
                }
                val status = opened.responseCode
                if (status in REDIRECT_CODES) {
                    val location = opened.getHeaderField(HttpHeaders.LOCATION)
                    opened.disconnect()
                    connection = null
                    // redirects counts the hops already followed, so with MAX_REDIRECTS at 5 at
                    // most six requests are made. A sixth redirect or a missing Location fails.
                    if (location.isNullOrBlank() || redirects >= MAX_REDIRECTS) throw IOException("Stream přesměrován na nepovolenou adresu.")
                    // A relative Location resolves against the current URI. A redirect from https
                    // to http is refused, while http to https is allowed.
                    val resolved = uri.resolve(location)
                    if (uri.scheme.equals("https", true) && !resolved.scheme.equals("https", true)) {
                        throw IOException("Přesměrování na nezabezpečené spojení odmítnuto.")
                    }
                    uri = resolved
                    redirects += 1
                    continue
                }
                if (status !in 200..299) {
                    opened.disconnect()
                    connection = null
                    throw IOException("Stream server vrátil HTTP $status.")
                }
                connection = opened
                openedUri = Uri.parse(uri.toASCIIString())
                headers = opened.headerFields
                    .filterKeys { it != null }
                    .mapValues { it.value ?: emptyList() }
                // A 200 answer ignored the range and carries the whole body, so the bytes before the
                // position are skipped and those past the requested length are not read.
                val skipped = if (status == HttpURLConnection.HTTP_OK) dataSpec.position else 0L
                input = opened.inputStream.also { ByteStreams.skipFully(it, skipped) }
                    .let { if (status == HttpURLConnection.HTTP_OK && dataSpec.length != C.LENGTH_UNSET.toLong()) ByteStreams.limit(it, dataSpec.length) else it }
                transferStarted(dataSpec)
                transferIsOpen = true
                // Example: a 200 answer with Content-Length 1000 and position 100 gives 900, while
                // a 206 answer subtracts nothing. A missing or non-numeric header gives
                // LENGTH_UNSET, and a requested length, when set, takes precedence.
                val contentLength = opened.getHeaderField(HttpHeaders.CONTENT_LENGTH)?.toLongOrNull()?.minus(skipped) ?: C.LENGTH_UNSET.toLong()
                return if (dataSpec.length != C.LENGTH_UNSET.toLong()) dataSpec.length else contentLength
            }
        } catch (_: UnsafeStreamUrlException) {
            // A policy rejection reaches the player as an IOException.
            throw IOException("Stream URL není bezpečná.")
        } catch (error: IOException) {
            // A failure before transferStarted leaves transferIsOpen false, so close only drops
            // the connection. Other exceptions are rethrown below as a generic IOException.
            close()
            throw error
        } catch (_: Exception) {
            close()
            throw IOException("Stream se nepodařilo otevřít.")
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        // A zero-length request returns 0 without touching the stream, and a missing stream reads
        // as end of input.
        if (length == 0) return 0
        val stream = input ?: return C.RESULT_END_OF_INPUT
        val count = stream.read(buffer, offset, length)
        // Only positive counts are reported to transfer listeners, and -1 maps to
        // RESULT_END_OF_INPUT.
        if (count > 0) bytesTransferred(count)
        return if (count == -1) C.RESULT_END_OF_INPUT else count
    }

    override fun getUri(): Uri? = openedUri
    override fun getResponseHeaders(): Map<String, List<String>> = headers

    override fun close() {
        // An IOException from closing the stream is ignored. The finally block still disconnects
        // and resets every field, so close can run repeatedly, including from open's error path.
        try { input?.close() } catch (_: IOException) {} finally {
            input = null
            connection?.disconnect()
            connection = null
            openedUri = null
            headers = emptyMap()
            if (transferIsOpen) transferEnded()
            transferIsOpen = false
            openedDataSpec = null
        }
    }

    /**
     * An unknown method constant raises IOException inside open's try block, which closes the
     * source.
     */
    private fun Int.methodName(): String = when (this) {
        DataSpec.HTTP_METHOD_GET -> "GET"
        DataSpec.HTTP_METHOD_POST -> "POST"
        DataSpec.HTTP_METHOD_HEAD -> "HEAD"
        else -> throw IOException("Nepodporovaná HTTP metoda.")
    }

    class Factory : DataSource.Factory {
        /**
         * Each call returns a new instance, because a source keeps per-connection state in mutable
         * fields.
         */
        override fun createDataSource(): DataSource = SafeHttpDataSource()
    }

    private companion object {
        /**
         * Timeouts are in milliseconds and apply to every connection, including redirect hops.
         */
        const val CONNECT_TIMEOUT_MS = 15_000
        const val READ_TIMEOUT_MS = 25_000
        const val MAX_REDIRECTS = 5
        val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)
    }
}
