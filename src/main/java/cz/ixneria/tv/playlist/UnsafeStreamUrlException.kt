/*
 * Thrown by PublicStreamUrlPolicy when a URL fails its checks. SafeHttpDataSource converts it to
 * IOException.
 */
package cz.ixneria.tv.playlist

class UnsafeStreamUrlException : IllegalArgumentException("Stream URL is not allowed")
