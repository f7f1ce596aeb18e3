/*
 * Holds an audio track's group and track position, label, and whether it is supported and
 * selected.
 */
package cz.ixneria.tv.playback

data class AudioTrackDescriptor(
    val groupIndex: Int,
    val trackIndex: Int,
    val label: String,
    val supported: Boolean,
    val selected: Boolean,
)
