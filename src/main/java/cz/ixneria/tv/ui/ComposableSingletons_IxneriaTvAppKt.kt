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
 * Each lambda captures no state, so one shared instance serves every call site and recomposition
 * never receives a new function object.
 */
internal object ComposableSingletons_IxneriaTvAppKt {
  /**
   * The description is non-null because this icon stands alone; the variant below passes null
   * since its adjacent text already names the action.
   */
  internal val `lambda$797564815`: @Composable () -> Unit = {
    Icon(Icons.Default.PlaylistAdd, "Importovat M3U")
  }

  internal val `lambda$-393347272`: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, "Odstranit playlist")
  }

  /**
   * The RowScope receiver lets these labels fill Row-based slots such as button content.
   */
  internal val `lambda$-975456139`: @Composable RowScope.() -> Unit = {
    Text("Odstranit")
  }

  internal val `lambda$720685062`: @Composable RowScope.() -> Unit = {
    Text("Zru\u0161it")
  }

  internal val `lambda$-1430385183`: @Composable () -> Unit = {
    Text("Odstranit playlist?")
  }

  internal val `lambda$823065374`: @Composable RowScope.() -> Unit = {
    Text("St\u00e1hnout")
  }

  internal val `lambda$-648708819`: @Composable RowScope.() -> Unit = {
    Text("Pozd\u011bji")
  }

  internal val `lambda$1435069240`: @Composable RowScope.() -> Unit = {
    Text("Zru\u0161it stahov\u00e1n\u00ed")
  }

  internal val `lambda$-815958361`: @Composable RowScope.() -> Unit = {
    Text("Instalovat")
  }

  internal val `lambda$-646706776`: @Composable RowScope.() -> Unit = {
    Text("Otev\u0159\u00edt opr\u00e1vn\u011bn\u00ed")
  }

  internal val `lambda$1587325421`: @Composable RowScope.() -> Unit = {
    Text("Zkusit znovu")
  }

  internal val `lambda$-2098019309`: @Composable RowScope.() -> Unit = {
    Text("Zkontrolovat aktualizace")
  }

  internal val `lambda$1436458957`: @Composable RowScope.() -> Unit = {
    Text("Importovat M3U")
  }

  // Icon followed by a label spaced 8dp from it
  internal val `lambda$-2110919921`: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PlaylistAdd, null)
    Text("Importovat M3U", modifier = Modifier.padding(start = 8.dp))
  }

  internal val `lambda$-731010072`: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, "Odstranit")
  }

  internal val `lambda$-1661271097`: @Composable () -> Unit = {
    Text("Hledat stanici")
  }

  internal val `lambda$-527470422`: @Composable () -> Unit = {
    Text("V\u0161e")
  }

  /**
   * The LazyItemScope receiver means this text is emitted as an item inside a lazy list rather
   * than beside it.
   */
  internal val `lambda$-1868107290`: @Composable LazyItemScope.() -> Unit = {
    Text("\u017d\u00e1dn\u00e1 stanice neodpov\u00edd\u00e1 filtru.")
  }
}
