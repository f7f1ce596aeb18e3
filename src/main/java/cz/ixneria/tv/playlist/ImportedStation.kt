/*
 * One station parsed from an imported playlist, with optional tvg and group attributes.
 */
package cz.ixneria.tv.playlist

data class ImportedStation(
    val id: String,
    val name: String,
    val url: String,
    val tvgId: String?,
    val tvgName: String?,
    val tvgLogo: String?,
    val groupTitle: String?,
)
