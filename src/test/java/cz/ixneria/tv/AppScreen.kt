package cz.ixneria.tv

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import cz.ixneria.tv.playlist.ImportedPlaylistRepository
import kotlinx.coroutines.Dispatchers
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

val appContext: Context get() = ApplicationProvider.getApplicationContext()

/** The app's own playlist store, as IxneriaTvApp opens it. */
fun appRepository() = ImportedPlaylistRepository(File(appContext.noBackupFilesDir, "user-playlists"))

fun appPreferences() = appContext.getSharedPreferences("ixneria_tv", Context.MODE_PRIVATE)

/**
 * A rule for the activities a test launches. Effects resume on the main looper, as in the app (the
 * rule's default would resume them on the worker thread that IO ran on).
 */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule() = createEmptyComposeRule(Dispatchers.Main)

/**
 * FileProvider keeps the folders of the first test's context in a static cache, and each test has
 * its own folders, so a test that uses the app's FileProvider empties it first.
 */
fun clearFileProviderCache() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

/** The app's FileProvider URI of a file in the cache folder "ota". */
fun fileProviderUri(file: File): Uri {
    clearFileProviderCache()
    return FileProvider.getUriForFile(appContext, "cz.ixneria.tv.ota.fileprovider", file)
}

/** The texts on screen, in the order of the semantics tree. */
fun SemanticsNodeInteractionsProvider.screenTexts(): List<String> {
    val texts = mutableListOf<String>()
    fun visit(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.children.forEach(::visit)
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::visit)
    return texts
}

/**
 * Lets the main looper and the app's background work run until condition holds. Robolectric's
 * clock stands still unless a test moves it, so it moves on by 100 ms a turn (the player's
 * scheduled work and retries run on it).
 */
fun ComposeTestRule.awaitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Condition not met in $timeoutMs ms" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}

/** Draws the activity's window as the screen would show it. */
fun Activity.drawWindow(): Bitmap {
    val view = window.decorView
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}

/** Luminance (0 dark to 1 light) of the screen's background, at the left edge halfway down. */
fun Activity.backgroundLuminance(): Float = drawWindow().let { Color.luminance(it.getPixel(4, it.height / 2)) }

/** Saves the window as a PNG under target/screenshots. */
fun Activity.saveScreenshot(name: String): File =
    File("target/screenshots/$name.png").also { file ->
        file.parentFile?.mkdirs()
        file.outputStream().use { drawWindow().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
