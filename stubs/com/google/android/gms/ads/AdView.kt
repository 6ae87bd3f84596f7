// Stand-in for Google Mobile Ads' AdView: no ad server; loads a placeholder on the main looper.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

class AdView(context: Context) : FrameLayout(context) {
    private var size: AdSize? = null
    private var unitId = ""
    private var listener: AdListener? = null
    private var destroyed = false

    fun setAdSize(adSize: AdSize) { size = adSize }
    fun setAdUnitId(adUnitId: String) { unitId = adUnitId }
    fun setAdListener(adListener: AdListener) { listener = adListener }

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            if (!destroyed) {
                removeAllViews()
                // Each load here succeeds with a text label; Google Mobile Ads fetches a real ad
                // and may call onAdFailedToLoad instead.
                val label = TextView(context).apply { text = "Ad $unitId"; gravity = Gravity.CENTER }
                addView(label, ViewGroup.LayoutParams.MATCH_PARENT, size?.getHeightInPixels(context) ?: ViewGroup.LayoutParams.WRAP_CONTENT)
                listener?.onAdLoaded()
            }
        }
    }

    fun pause() {}
    fun resume() {}
    fun destroy() {
        destroyed = true
        removeAllViews()
    }
}
