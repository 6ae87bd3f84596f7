// Stand-in for Audience Network's InterstitialAd: no ad server; a placeholder loads on the main looper.
package com.facebook.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

class InterstitialAd(context: Context, private val placementId: String) : Ad {
    private var listener: AbstractAdListener? = null
    var isAdLoaded = false
        private set
    val isAdInvalidated = false

    fun setAdListener(adListener: AbstractAdListener) { listener = adListener }

    fun loadAd() {
        Handler(Looper.getMainLooper()).post {
            isAdLoaded = true
            listener?.onAdLoaded(this)
        }
    }

    fun show(): Boolean {
        if (!isAdLoaded) return false
        isAdLoaded = false
        Log.i("InterstitialAd", "placeholder ad $placementId shown and dismissed")
        listener?.onInterstitialDisplayed(this)
        // Dismissal follows at once here; Audience Network reports it when the user closes the ad.
        listener?.onInterstitialDismissed(this)
        return true
    }
}
