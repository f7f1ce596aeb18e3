/*
 * A no-argument function that passes its stored playlist summary to the delete callback.
 */
package cz.ixneria.tv.ui

import cz.ixneria.tv.playlist.UserPlaylistSummary

private class DeletePlaylistAction(
    private val onDelete: (UserPlaylistSummary) -> Unit,
    private val item: UserPlaylistSummary,
) : () -> Unit {
    override fun invoke() = onDelete(item)
}
