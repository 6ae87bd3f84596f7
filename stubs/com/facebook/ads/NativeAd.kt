// Stand-in for Audience Network's NativeAd: no ad server; a placeholder named after its placement loads on the main looper.
package com.facebook.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

class NativeAd(context: Context, placementId: String) : Ad {
    private var listener: NativeAdListener? = null
    val advertiserName: String? = "Ad $placementId"
    val adBodyText: String? = "Placeholder ad"
    val adSocialContext: String? = null
    val adCallToAction: String? = null

    fun hasCallToAction() = adCallToAction != null
    fun getSponsoredTranslation(): String? = "Ad"
    fun setAdListener(adListener: NativeAdListener) { listener = adListener }

    fun loadAd() {
        Handler(Looper.getMainLooper()).post { listener?.onAdLoaded(this) }
    }

    fun registerViewForInteraction(view: View, mediaView: MediaView, iconView: AdIconView, clickableViews: List<View>) {}
    fun unregisterView() {}
    fun destroy() { listener = null }
}
