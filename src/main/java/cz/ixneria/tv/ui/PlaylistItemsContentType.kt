/*
 * Adapts a per-summary content-type function into an index-based lookup by reading items at that
 * index.
 */
package cz.ixneria.tv.ui

import cz.ixneria.tv.playlist.UserPlaylistSummary

class PlaylistItemsContentType(
    private val contentType: (UserPlaylistSummary) -> Any?,
    private val items: List<UserPlaylistSummary>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
