// Stand-in for the ads SDK's InterstitialAd (not served by any registry; the ad service is not rebuilt): never loads an ad.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    val isLoaded: Boolean
        get() = false

    fun loadAd(request: AdRequest) {
    }

    fun show() {
    }
}
