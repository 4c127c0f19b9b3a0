package com.dalvorix.storysaver.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The one private preferences file that EncryptedPreferences keeps its values in.
 */
class PrefsProvider(context: Context) {
    val preferences: SharedPreferences =
        context.getSharedPreferences("story_saver_prefs", Context.MODE_PRIVATE)
}
