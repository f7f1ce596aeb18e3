package cz.ixneria.tv

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.isRoot
import java.io.File

/** The texts on screen, in the order of the semantics tree. */
fun SemanticsNodeInteractionsProvider.screenTexts(): List<String> {
    val texts = mutableListOf<String>()
    fun visit(node: androidx.compose.ui.semantics.SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.children.forEach(::visit)
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::visit)
    return texts
}

/** Draws the activity's window as a phone or TV would show it. */
fun Activity.drawWindow(): Bitmap {
    val view = window.decorView
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}

/** Saves the window as a PNG under target/screenshots. */
fun Activity.saveScreenshot(name: String): File =
    File("target/screenshots/$name.png").also { file ->
        file.parentFile?.mkdirs()
        file.outputStream().use { drawWindow().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

/** Luminance (0 dark to 1 light) of the screen's background, at the left edge halfway down. */
fun Activity.backgroundLuminance(): Float = drawWindow().let { Color.luminance(it.getPixel(4, it.height / 2)) }
