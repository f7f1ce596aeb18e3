/*
 * Turns a per-summary key function into an index-based key lookup over the items list.
 */
package cz.ixneria.tv.ui

import cz.ixneria.tv.playlist.UserPlaylistSummary

class PlaylistItemsKey(
    private val key: (UserPlaylistSummary) -> Any,
    private val items: List<UserPlaylistSummary>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
