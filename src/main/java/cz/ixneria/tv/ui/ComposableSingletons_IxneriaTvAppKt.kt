/*
 * Holds fixed Compose lambdas, each of which emits one icon or text node. They are kept as single
 * instances in an object, so callers can pass the same lambda value to a slot instead of building
 * a new one on each composition. Each receiver type matches its slot: RowScope for row-scoped
 * content, LazyItemScope for a lazy list item, and none for plain slots. No state is shared, and
 * every lambda draws only constant content.
 */
package cz.ixneria.tv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Object properties are initialized once, so each reference to a member yields the same lambda
 * instance; that stable identity lets Compose skip recomposing a slot whose content lambda did not
 * change.
 */
internal object ComposableSingletons_IxneriaTvAppKt {
  /**
   * The content description is non-null, so accessibility services announce this icon; its text
   * matches importLabel.
   */
  internal val importIcon: @Composable () -> Unit = {
    Icon(Icons.Default.PlaylistAdd, "Importovat M3U")
  }

  internal val deletePlaylistIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, "Odstranit playlist")
  }

  /**
   * Takes no parameters and reads no state, so its output is constant; changing the wording here
   * changes it wherever this lambda is used.
   */
  internal val deleteLabel: @Composable RowScope.() -> Unit = {
    Text("Odstranit")
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Zru\u0161it")
  }

  internal val deletePlaylistTitle: @Composable () -> Unit = {
    Text("Odstranit playlist?")
  }

  internal val downloadLabel: @Composable RowScope.() -> Unit = {
    Text("St\u00e1hnout")
  }

  internal val laterLabel: @Composable RowScope.() -> Unit = {
    Text("Pozd\u011bji")
  }

  internal val cancelDownloadLabel: @Composable RowScope.() -> Unit = {
    Text("Zru\u0161it stahov\u00e1n\u00ed")
  }

  internal val installLabel: @Composable RowScope.() -> Unit = {
    Text("Instalovat")
  }

  internal val openPermissionLabel: @Composable RowScope.() -> Unit = {
    Text("Otev\u0159\u00edt opr\u00e1vn\u011bn\u00ed")
  }

  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text("Zkusit znovu")
  }

  internal val checkUpdatesLabel: @Composable RowScope.() -> Unit = {
    Text("Zkontrolovat aktualizace")
  }

  internal val importLabel: @Composable RowScope.() -> Unit = {
    Text("Importovat M3U")
  }

  // Icon followed by a label spaced 8dp from it
  internal val importIconAndLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PlaylistAdd, null)
    Text("Importovat M3U", modifier = Modifier.padding(start = 8.dp))
  }

  /**
   * Same icon as deletePlaylistIcon; only the content description text differs.
   */
  internal val deleteIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, "Odstranit")
  }

  internal val searchStationLabel: @Composable () -> Unit = {
    Text("Hledat stanici")
  }

  internal val allGroupsLabel: @Composable () -> Unit = {
    Text("V\u0161e")
  }

  /**
   * The LazyItemScope receiver means this can only be invoked as the content of a lazy list item.
   */
  internal val noMatchingStation: @Composable LazyItemScope.() -> Unit = {
    Text("\u017d\u00e1dn\u00e1 stanice neodpov\u00edd\u00e1 filtru.")
  }
}
