package cz.ixneria.tv.ui

// Default content type for playlist items: every item shares the same (null) type.
object PlaylistItemsNullKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
