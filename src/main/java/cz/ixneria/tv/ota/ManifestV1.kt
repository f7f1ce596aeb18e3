/*
 * Turns version-1 manifest fields into one fixed byte form: a compact JSON object with keys in
 * alphabetical order and no whitespace. Numbers are written bare and strings are escaped by quote,
 * and the text is then encoded as UTF-8. The same Fields therefore always give the same bytes.
 */
package cz.ixneria.tv.ota

object ManifestV1 {
    data class Fields(
        val apkSha256: String,
        val apkSize: Long,
        val apkUrl: String,
        val packageName: String,
        val releaseNotes: String,
        val schemaVersion: Int,
        val versionCode: Long,
        val versionName: String
    )

    fun canonical(fields: Fields): ByteArray {
        val text = "{" +
            "\"apkSha256\":${quote(fields.apkSha256)}," +
            "\"apkSize\":${fields.apkSize}," +
            "\"apkUrl\":${quote(fields.apkUrl)}," +
            "\"packageName\":${quote(fields.packageName)}," +
            "\"releaseNotes\":${quote(fields.releaseNotes)}," +
            "\"schemaVersion\":${fields.schemaVersion}," +
            "\"versionCode\":${fields.versionCode}," +
            "\"versionName\":${quote(fields.versionName)}" +
            "}"
        return text.toByteArray(Charsets.UTF_8)
    }

    private fun quote(value: String): String {
        val builder = StringBuilder("\"")
        value.forEach { character ->
            when (character) {
                '\\' -> builder.append("\\\\")
                '"' -> builder.append("\\\"")
                '\b' -> builder.append("\\b")
                '\u000C' -> builder.append("\\f")
                '\n' -> builder.append("\\n")
                '\r' -> builder.append("\\r")
                '\t' -> builder.append("\\t")
                else -> {
                    if (character < ' ') builder.append("\\u%04x".format(character.code))
                    else builder.append(character)
                }
            }
        }
        builder.append('"')
        return builder.toString()
    }
}
