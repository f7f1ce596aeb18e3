/*
 * Stores a few user settings in one private SharedPreferences file: a set of favorite IDs, a
 * dark-theme flag, a video quality mode string and an optional active playlist ID. Each getter
 * supplies its own default, and each setter writes straight away through an edit block.
 */
package cz.ixneria.tv.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

class TvPreferences(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("ixneria_tv", Context.MODE_PRIVATE)

    /**
     * The stored set is copied because the instance returned by getStringSet must not be modified;
     * setFavorite builds its next set from this copy.
     */
    fun favoriteIds() = prefs.getStringSet(KEY_FAVORITES, emptySet()).orEmpty().toSet()
    fun setFavorite(id: String, favorite: Boolean): Set<String> {
        val next = favoriteIds().toMutableSet().apply { if (favorite) add(id) else remove(id) }
        prefs.edit { putStringSet(KEY_FAVORITES, next) }
        return next
    }

    fun isDarkTheme() = prefs.getBoolean(KEY_DARK_THEME, true)
    fun setDarkTheme(dark: Boolean) = prefs.edit { putBoolean(KEY_DARK_THEME, dark) }

    fun videoQualityMode() = prefs.getString(KEY_VIDEO_QUALITY, "AUTO") ?: "AUTO"
    fun setVideoQualityMode(mode: String) = prefs.edit { putString(KEY_VIDEO_QUALITY, mode) }

    fun activePlaylistId() = prefs.getString(KEY_ACTIVE_PLAYLIST, null)
    /**
     * Passing null to putString removes the key, so activePlaylistId then returns null again.
     */
    fun setActivePlaylistId(id: String?) = prefs.edit { putString(KEY_ACTIVE_PLAYLIST, id) }

    private companion object {
        const val KEY_FAVORITES = "favorite_ids"
        const val KEY_DARK_THEME = "dark_theme"
        const val KEY_VIDEO_QUALITY = "video_quality_mode"
        const val KEY_ACTIVE_PLAYLIST = "active_playlist_id"
    }
}
