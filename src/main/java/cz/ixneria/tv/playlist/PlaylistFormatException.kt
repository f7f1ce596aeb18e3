/*
 * Subclasses IllegalArgumentException, so handlers for that type also catch it.
 */
package cz.ixneria.tv.playlist

class PlaylistFormatException(message: String) : IllegalArgumentException(message)
