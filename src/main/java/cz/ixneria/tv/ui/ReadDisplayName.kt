package cz.ixneria.tv.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/** Read the picked document's display name via the content resolver. */
private suspend fun readDisplayName(context: Context, uri: Uri): String {
  // A null cursor, no row or a null name falls back to "playlist.m3u".
  val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
    ?.use { cursor ->
      if (cursor.moveToFirst()) cursor.getString(0) else null
    }
  return name ?: "playlist.m3u"
}
