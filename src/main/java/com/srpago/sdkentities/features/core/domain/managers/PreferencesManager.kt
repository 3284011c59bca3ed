package com.srpago.sdkentities.features.core.domain.managers

import android.content.Context
import android.content.SharedPreferences

/**
 * Reads the host app's default shared preferences; an unset key reads as "".
 */
class PreferencesManager(context: Context) {
    /**
     * packageName + "_preferences" is the file PreferenceManager's default shared preferences use.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    /**
     * A stored null also reads as "".
     */
    fun string(key: String): String = preferences.getString(key, "") ?: ""
}
