// Stand-in for the ads SDK's AdRequest (not served by any registry; no ad service).
package com.google.android.gms.ads

class AdRequest internal constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
