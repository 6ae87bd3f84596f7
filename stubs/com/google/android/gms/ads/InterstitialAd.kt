// Stand-in for Google Mobile Ads' InterstitialAd: no ad server; a placeholder loads on the main looper.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

class InterstitialAd(context: Context) {
    private var unitId = ""
    private var listener: AdListener? = null
    var isLoading = false
        private set
    var isLoaded = false
        private set

    fun setAdUnitId(adUnitId: String) { unitId = adUnitId }
    fun setAdListener(adListener: AdListener) { listener = adListener }

    fun loadAd(request: AdRequest) {
        isLoading = true
        Handler(Looper.getMainLooper()).post {
            isLoading = false
            isLoaded = true
            listener?.onAdLoaded()
        }
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        Log.i("InterstitialAd", "placeholder ad $unitId shown and closed")
        // The close is reported at once here; the real ad reports it when the user closes it.
        listener?.onAdClosed()
    }
}
