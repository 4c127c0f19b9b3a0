// Stand-in for the ads SDK's OnInitializationCompleteListener (not served by any registry; no ad service).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
