// Stand-in for Google Mobile Ads' AdSize: a banner's width and height in dp.
package com.google.android.gms.ads

import android.content.Context

class AdSize(private val widthDp: Int, private val heightDp: Int) {
    fun getWidth() = widthDp
    fun getHeight() = heightDp
    fun getHeightInPixels(context: Context) = (heightDp * context.resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, widthDp: Int) = AdSize(widthDp, 50)
    }
}
