// Stand-in for Audience Network's AbstractAdListener: the callbacks of a placeholder interstitial.
package com.facebook.ads

abstract class AbstractAdListener {
    open fun onAdLoaded(ad: Ad) {}
    open fun onError(ad: Ad, error: AdError) {}
    open fun onAdClicked(ad: Ad) {}
    open fun onLoggingImpression(ad: Ad) {}
    open fun onInterstitialDisplayed(ad: Ad) {}
    open fun onInterstitialDismissed(ad: Ad) {}
}
