/*
 * Returned from a DisposableEffect, so leaving composition detaches both listeners from the
 * player.
 */
package cz.ixneria.tv.playback

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListenersDisposable(
    private val player: ExoPlayer,
    private val listener: PlaybackPlayerListener,
    private val analyticsListener: PlaybackAnalyticsListener,
) : DisposableEffectResult {
    override fun dispose() {
        // These must be the same instances that were added, or removal has no effect.
        player.removeListener(listener)
        player.removeAnalyticsListener(analyticsListener)
    }
}
