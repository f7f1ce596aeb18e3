package cz.ixneria.tv.ota

import java.io.File

/** Fetches the update manifest and the APK from the update server. */
internal interface OtaTransport {
    /** Reads the manifest, refusing one over maxBytes. */
    fun readManifest(url: String, maxBytes: Int): ByteArray

    /** Writes exactly expectedBytes into target, reporting the bytes written so far. */
    fun download(url: String, target: File, expectedBytes: Long, onProgress: (Long) -> Unit, cancelled: () -> Boolean)

    /** Stops a download in flight. */
    fun cancel()
}
