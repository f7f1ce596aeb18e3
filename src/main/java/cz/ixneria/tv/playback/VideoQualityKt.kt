/*
 * Works out which quality modes are worth offering for a stream's video variants, and whether a
 * variant fits a chosen mode.
 */
package cz.ixneria.tv.playback

internal fun availableVideoQualityModes(variants: List<VideoVariant>): List<VideoQuality> {
    val usableVariants =
        variants.filter { it.supported && it.width > 0 && it.height > 0 }
    val distinctSizes = usableVariants.map { it.width to it.height }.distinct()
    // One distinct resolution, or none, leaves nothing to choose between, so only AUTOMATIC is
    // offered.
    if (distinctSizes.size < 2) return listOf(VideoQuality.AUTOMATIC)

    // A capped mode is kept only if at least one usable variant fits inside it. For example,
    // 1920x1080 and 1280x720 give AUTOMATIC, FULL_HD and HD. SD is dropped because 1280 is more
    // than 854.
    return listOf(VideoQuality.AUTOMATIC) + VideoQuality.entries.filter { quality ->
        quality.maxHeight != null &&
            usableVariants.any { variant ->
                variant.width <= quality.maxWidth!! && variant.height <= quality.maxHeight!!
            }
    }
}

/**
 * AUTOMATIC accepts every variant, including unsupported ones. Capped modes need a supported
 * variant inside both bounds.
 */
internal fun videoVariantWithin(
    variant: VideoVariant,
    quality: VideoQuality,
): Boolean =
    quality.maxHeight == null ||
        variant.supported && variant.width <= quality.maxWidth!! && variant.height <= quality.maxHeight!!

internal fun selectableAudioTracks(tracks: List<AudioTrackDescriptor>): List<AudioTrackDescriptor> = tracks.filter(AudioTrackDescriptor::supported)
