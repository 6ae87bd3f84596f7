// Stand-in for Audience Network's AudienceNetworkAds: no ad server and no ads process to set up.
package com.facebook.ads

import android.content.Context

object AudienceNetworkAds {
    @JvmStatic
    fun isInAdsProcess(context: Context) = false

    @JvmStatic
    fun initialize(context: Context) {
    }
}
