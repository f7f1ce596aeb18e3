/*
 * Keeps the player screen's fixed icons, badge and texts as composable lambdas in one object. The
 * icons draw Material vector images tinted white, each with a Czech content description for
 * accessibility services. The LIVE badge sets its own colour, weight and style. The two plain
 * texts set none of these, so they take colour and style from the surrounding composition.
 */
package cz.ixneria.tv.playback

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Each property is initialised once with the object, so reading it again always yields the same
 * lambda reference.
 */
internal object ComposableSingletonsPlayerActivity {
    /**
     * The white tint is fixed here, so it ignores the theme's content colour wherever the icon is
     * placed.
     */
    val retryIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Zkusit znovu",
            tint = Color.White
        )
    }

    val showDiagnosticsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Info,
            contentDescription = "Zobrazit diagnostiku",
            tint = Color.White
        )
    }

    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Zpět na playlist",
            tint = Color.White
        )
    }

    /**
     * Same icon and description as backIcon. Changing one does not change the other.
     */
    val secondBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Zpět na playlist",
            tint = Color.White
        )
    }

    /**
     * The padding belongs to the Text itself, so any container holding the badge gets 12dp
     * horizontal and 6dp vertical room around the label. The bold labelMedium style is read from
     * the MaterialTheme in effect at the call site.
     */
    val liveBadge: @Composable () -> Unit = {
        Text(
            text = "LIVE",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
    }

    val qualityIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.HighQuality,
            contentDescription = "Kvalita videa",
            tint = Color.White
        )
    }

    /**
     * No colour or style is given, so unlike the icons this follows the current content colour and
     * text style.
     */
    val singleQualityText: @Composable () -> Unit = {
        Text(text = "Stream obsahuje jednu kvalitu")
    }

    val audioTrackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Audiotrack,
            contentDescription = "Zvuková stopa",
            tint = Color.White
        )
    }

    /**
     * Like singleQualityText, it draws in the surrounding content colour rather than a fixed
     * white.
     */
    val automaticSelectionText: @Composable () -> Unit = {
        Text(text = "Automatický výběr")
    }

    val closeDiagnosticsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Zavřít diagnostiku",
            tint = Color.White
        )
    }
}
