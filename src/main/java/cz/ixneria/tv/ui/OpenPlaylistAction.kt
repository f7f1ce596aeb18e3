/*
 * A no-argument function that passes its stored playlist summary to the open callback.
 */
package cz.ixneria.tv.ui

import cz.ixneria.tv.playlist.UserPlaylistSummary

private class OpenPlaylistAction(
    private val onOpen: (UserPlaylistSummary) -> Unit,
    private val item: UserPlaylistSummary,
) : () -> Unit {
    override fun invoke() = onOpen(item)
}
