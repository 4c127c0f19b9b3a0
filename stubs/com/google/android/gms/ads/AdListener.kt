// Stand-in for the ads SDK's AdListener (not served by any registry; no ad service).
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdClosed() {
    }
}
