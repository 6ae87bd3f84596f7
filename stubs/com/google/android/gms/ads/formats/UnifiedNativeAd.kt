// Stand-in for Google Mobile Ads' native ad: a placeholder named after its ad unit, no image, no video.
package com.google.android.gms.ads.formats

import android.graphics.drawable.Drawable
import com.google.android.gms.ads.VideoController

abstract class NativeAd {
    interface Image {
        val drawable: Drawable?
    }
}

class UnifiedNativeAd(private val unitId: String, private val number: Int) : NativeAd() {
    fun interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd)
    }

    fun destroy() {}
    val advertiser: String? get() = null
    val body: String? get() = "Placeholder ad $number"
    val callToAction: String? get() = null
    val headline: String? get() = "Ad $unitId"
    val icon: NativeAd.Image? get() = null
    val price: String? get() = null
    val starRating: Double? get() = null
    val store: String? get() = null
    val videoController get() = VideoController()
}
