// Stand-in for Google Mobile Ads' UnifiedNativeAdView: a frame holding the asset views of a native ad.
package com.google.android.gms.ads.formats

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class UnifiedNativeAdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    lateinit var mediaView: MediaView
    lateinit var headlineView: View
    lateinit var bodyView: View
    lateinit var callToActionView: View
    lateinit var iconView: View
    lateinit var priceView: View
    lateinit var starRatingView: View
    lateinit var storeView: View
    lateinit var advertiserView: View
    private var ad: UnifiedNativeAd? = null

    fun setNativeAd(nativeAd: UnifiedNativeAd) { ad = nativeAd }
}
