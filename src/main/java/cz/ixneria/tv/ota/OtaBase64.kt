/*
 * Decodes standard padded Base64 strictly: each group of four characters becomes six-bit values
 * packed into up to three bytes, and a bad length, unknown character, early '=' or stray bits
 * fails.
 */
package cz.ixneria.tv.ota

/** Strict standard Base64 decoder that rejects malformed padding and non-zero trailing bits. */
internal object OtaBase64 {
    fun decode(value: String): ByteArray {
        // An empty string passes and decodes to an empty array; require and sextet throw
        // IllegalArgumentException, while the padding checks below throw IllegalStateException.
        require(value.length % 4 == 0) { "Invalid base64" }

        val padding = when {
            value.endsWith("==") -> 2
            value.endsWith("=") -> 1
            else -> 0
        }
        // For example, "TWE=" has length 4 and one pad, giving 4 / 4 * 3 - 1 = 2 bytes.
        val output = ByteArray(value.length / 4 * 3 - padding)
        var outputIndex = 0
        for (index in value.indices step 4) {
            val last = index == value.length - 4
            val first = sextet(value[index])
            val second = sextet(value[index + 1])
            val third = if (last && padding == 2) 0 else sextet(value[index + 2])
            // Padding positions count as zero so sextet never sees '='.
            val fourth = if (last && padding > 0) 0 else sextet(value[index + 3])

            if (!last) {
                check(value[index + 2] != '=' && value[index + 3] != '=') { "Invalid base64" }
            } else if (padding == 2) {
                // With two pads only 8 bits are kept, so the low four bits of the second sextet
                // must be zero.
                check(value[index + 2] == '=' && value[index + 3] == '=' && second and 0x0F == 0) {
                    "Invalid base64"
                }
            }
            if (last && padding == 1) {
                check(value[index + 3] == '=' && third and 0x03 == 0) { "Invalid base64" }
            }

            output[outputIndex++] = ((first shl 2) or (second shr 4)).toByte()
            if (outputIndex < output.size) output[outputIndex++] = ((second shl 4) or (third shr 2)).toByte()
            if (outputIndex < output.size) output[outputIndex++] = ((third shl 6) or fourth).toByte()
        }
        return output
    }

    private fun sextet(character: Char): Int {
        val value = ALPHABET.indexOf(character)
        require(value >= 0) { "Invalid base64" }
        return value
    }

    private const val ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
}
