/*
 * Size and support flag of one video variant, used by the quality helpers.
 */
package cz.ixneria.tv.playback

internal data class VideoVariant(
    val width: Int,
    val height: Int,
    val supported: Boolean,
)
