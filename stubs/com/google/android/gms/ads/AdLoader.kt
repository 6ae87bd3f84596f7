// Stand-in for Google Mobile Ads' AdLoader: no ad server; delivers placeholder native ads on the main looper.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.formats.UnifiedNativeAd

class AdLoader private constructor(
    private val unitId: String,
    private val onAd: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener?
) {
    var isLoading = false
        private set

    fun loadAds(request: AdRequest, count: Int) {
        isLoading = count > 0
        val main = Handler(Looper.getMainLooper())
        // Exactly count placeholders arrive here; the real loader fetches them from its server and
        // may deliver fewer.
        for (i in 1..count) main.post {
            isLoading = i < count
            onAd?.onUnifiedNativeAdLoaded(UnifiedNativeAd(unitId, i))
        }
    }

    class Builder(context: Context, private val unitId: String) {
        private var onAd: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener? = null

        fun forUnifiedNativeAd(listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener) = apply { onAd = listener }
        fun withAdListener(listener: AdListener) = this // no load fails here
        fun build() = AdLoader(unitId, onAd)
    }
}
