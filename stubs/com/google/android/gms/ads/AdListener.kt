// Stand-in for Google Mobile Ads' AdListener: the callbacks of a placeholder ad.
package com.google.android.gms.ads

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdClosed() {}
}
