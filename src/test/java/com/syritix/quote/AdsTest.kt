/*
 * Robolectric tests of ad placement: they start the pager and search screens and check the banner,
 * the native ad rows and the interstitials, reading the interstitials from log lines under the tag
 * "InterstitialAd". The first test covers the default flags and then switches which network goes
 * first; the second checks that a premium user gets no ads.
 */
package com.syritix.quote

import android.view.View
import android.widget.FrameLayout
import com.syritix.lovequotes.R
import com.syritix.quote.alert.AppUtils
import com.syritix.quote.viewpager.QuoteViewPagerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication

    private fun pager() = startPager(QuoteViewPagerActivity.createIntent(app, 5, "Love")).get()

    /** Positions of the ad rows in the pager's list. */
    private fun QuoteViewPagerActivity.adRows() = list.adapter!!.run { (0 until itemCount).filter { getItemViewType(it) == 1 } }

    /**
     * Returns each logged message in the order it was written.
     */
    private fun interstitials() = ShadowLog.getLogsForTag("InterstitialAd").map { it.msg }

    @Test
    fun screensShowBannerAndNativeAdsAndLeavingShowsAnInterstitialFromTheNetworkFlaggedFirst() {
        // Native ads are loaded and the looper is idled before the pager opens, so the pager's
        // list already includes an ad.
        app.loadNativeAds()
        idleFor(0)
        val p = pager()
        assertEquals(View.VISIBLE, p.findViewById<View>(R.id.ad_view_container).visibility)
        assertEquals(View.VISIBLE, p.findViewById<View>(R.id.spacer).visibility)
        // Exactly one ad row, at position 1.
        assertEquals(listOf(1), p.adRows())
        p.onBackPressed()
        // With the default flags, leaving the pager shows the interstitial from the first
        // network's unit id.
        val google = "placeholder ad " + app.getString(R.string.interstitial_ad_unit_id) + " shown and closed"
        assertEquals(listOf(google), interstitials())
        // Turning this flag off makes the next interstitial come from the other network's key.
        AppUtils.setShowGoogleAdsFirst(app, false)
        val s = startSearch(2).get()
        idleFor(0)
        val native = s.findViewById<FrameLayout>(R.id.native_ad_container)
        assertEquals(listOf(View.VISIBLE, 1), listOf(native.visibility, native.childCount))
        // The ad's options view takes no room from its title.
        assertTrue(s.findViewById<View>(R.id.native_ad_title).width > 0)
        s.onBackPressed()
        assertEquals(listOf(google, "placeholder ad " + app.getString(R.string.facebook_adv_sdk_key) + " shown and dismissed"), interstitials())
    }

    @Test
    fun premiumUserSeesNoAds() {
        AppUtils.setPremiumUser(app, true)
        app.loadNativeAds()
        idleFor(0)
        val p = pager()
        assertEquals(View.GONE, p.findViewById<View>(R.id.ad_view_container).visibility)
        // For a premium user there are no ad rows, the banner is gone, and neither exit shows an
        // interstitial.
        assertEquals(listOf<Int>(), p.adRows())
        p.onBackPressed()
        val s = startSearch(2).get()
        idleFor(0)
        assertEquals(View.GONE, s.findViewById<View>(R.id.native_ad_container).visibility)
        s.onBackPressed()
        assertEquals(listOf<String>(), interstitials())
    }
}
