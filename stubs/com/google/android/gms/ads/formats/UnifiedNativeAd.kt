// Stand-in for Google Mobile Ads' native ad: a placeholder named after its ad unit, no image, no video.
package com.google.android.gms.ads.formats

import android.graphics.drawable.Drawable
import com.google.android.gms.ads.VideoController

abstract class NativeAd {
    interface Image {
        fun a(): Drawable?
    }
}

class UnifiedNativeAd(private val unitId: String, private val number: Int) : NativeAd() {
    fun interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd)
    }

    fun a() {}
    fun b(): String? = null
    fun c(): String? = "Placeholder ad $number"
    fun d(): String? = null
    fun e(): String? = "Ad $unitId"
    fun f(): NativeAd.Image? = null
    fun h(): String? = null
    fun i(): Double? = null
    fun j(): String? = null
    fun k() = VideoController()
}
