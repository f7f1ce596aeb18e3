package cz.ixneria.tv.playback

import java.util.Locale

private const val MAX_STATE_TRANSITIONS = 12

/**
 * Uppercasing with Locale.ROOT keeps matching the same under any device locale. Unknown types are
 * cut to 32 characters.
 */
fun diagnosticStreamTypeLabel(type: String): String = when (type.uppercase(Locale.ROOT)) {
    "HLS" -> "HLS"
    "DASH" -> "DASH"
    "PROGRESSIVE" -> "progresivní / TS"
    else -> type.take(32)
}

/**
 * Checks run in order and ignore case.
 */
fun playbackErrorStage(code: String): String = when {
    code.startsWith("ERROR_CODE_IO_", ignoreCase = true) -> "síť / HTTP"
    code.startsWith("ERROR_CODE_PARSING_", ignoreCase = true) -> "manifest / kontejner"
    code.contains("DECODER", ignoreCase = true) ||
        code.contains("AUDIO_TRACK_INIT", ignoreCase = true) -> "dekodér / zvuková stopa"
    else -> "přehrávač"
}

/**
 * Any type other than 4 or 1 gets the generic label.
 */
fun loadFailureStage(dataType: Int): String = when (dataType) {
    4 -> "manifest"
    1 -> "mediální segment"
    else -> "síťová data"
}
