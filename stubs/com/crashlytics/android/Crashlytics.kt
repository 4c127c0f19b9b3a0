// Stand-in for the Crashlytics crash reporter (not served by any registry): logs the exception with android.util.Log.
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    @JvmStatic
    fun logException(e: Throwable?) {
        Log.e("Crashlytics", "logException", e)
    }
}
