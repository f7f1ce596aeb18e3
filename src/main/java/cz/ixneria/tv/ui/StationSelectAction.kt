/*
 * Binds one station to a select callback, so invoking it with no arguments calls
 * onSelect(station).
 */
package cz.ixneria.tv.ui

import cz.ixneria.tv.playlist.ImportedStation

internal class StationSelectAction(
    private val onSelect: (ImportedStation) -> Unit,
    private val station: ImportedStation
) : () -> Unit {
    override fun invoke() {
        onSelect(station)
    }
}
