// Stand-in for the ads SDK's InitializationStatus (not served by any registry; no ad service): a type only.
package com.google.android.gms.ads.initialization

class InitializationStatus
