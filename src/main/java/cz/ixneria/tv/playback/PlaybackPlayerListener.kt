/*
 * Copies core Player.Listener callbacks into Compose state: the playback state, the playing flag
 * and a user-facing Czech error message. It also makes the controls visible whenever playback ends
 * or fails, so the user can act.
 */
package cz.ixneria.tv.playback

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

internal class PlaybackPlayerListener(
    private val playbackState: MutableIntState,
    private val errorMessage: MutableState<String?>,
    private val controlsVisible: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        playbackState.intValue = state
        // Reaching the end of the stream is reported like an error. The message is not cleared
        // here when other states arrive.
        if (state == Player.STATE_ENDED) {
            errorMessage.value = "Stream skončil. Zkus přehrávání obnovit nebo ověř adresu u poskytovatele playlistu."
            controlsVisible.value = true
        }
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }

    override fun onPlayerError(error: PlaybackException) {
        // Network connection failures and timeouts share one connectivity message. A malformed
        // container or manifest gets an unsupported-format message. Every other code shows its
        // errorCodeName.
        errorMessage.value =
            when (error.errorCode) {
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
                -> "Zkontroluj připojení k internetu."
                PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
                PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
                -> "Formát streamu není podporovaný."
                else -> "Přehrávání není dostupné (${error.errorCodeName})."
            }
        // isPlaying is set to false right away instead of waiting for onIsPlayingChanged.
        isPlaying.value = false
        controlsVisible.value = true
    }
}
