/*
 * Quality caps the user can pick. Each one stores its preference key, a display title and the
 * maximum width and height, or no bounds at all.
 */
package cz.ixneria.tv.playback

enum class VideoQuality(
    val preferenceValue: String,
    val title: String,
    val maxWidth: Int?,
    val maxHeight: Int?,
) {
    /**
     * Null bounds mean no cap. The helpers use a null maxHeight to recognise this entry.
     */
    AUTOMATIC("AUTO", "Automatická", null, null),
    FULL_HD("1080", "Full HD · max. 1080p", 1920, 1080),
    HD("720", "HD · max. 720p", 1280, 720),
    SD("480", "SD · max. 480p", 854, 480),
    ECONOMY("360", "Úsporná · max. 360p", 640, 360),
    ;

    companion object {
        /**
         * An unknown or null value falls back to AUTOMATIC: "720" gives HD, while "4K" or null
         * gives AUTOMATIC.
         */
        fun fromPreference(value: String?): VideoQuality = entries.firstOrNull { it.preferenceValue == value } ?: AUTOMATIC
    }
}
