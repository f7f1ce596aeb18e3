/*
 * Starts MainActivity on a 960×540 dp landscape TV screen and checks that the empty home screen
 * shows its no-playlist text and its import button. It then prints the texts on screen and the
 * screenshot's path, and requires a dark background.
 */
package cz.ixneria.tv

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: MainActivity under Robolectric, as the README's start command runs it. It prints the
 * first screen's texts and saves it as target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
class MainActivityStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheEmptyHomeScreenInTheDarkTheme() {
        compose.onNodeWithText("Zatím žádný playlist").assertIsDisplayed()
        compose.onNodeWithText("Importovat M3U").assertIsDisplayed()
        println("Ixneria TV, first screen: " + compose.screenTexts().joinToString(" | "))
        println("Screenshot: " + compose.activity.saveScreenshot("start").absolutePath)
        // One pixel is sampled, at x = 4 and halfway down; a value under 0.2 means the dark
        // theme's background was painted.
        assertTrue(compose.activity.backgroundLuminance() < 0.2f)
    }
}
