/*
 * Builds one ViewPager page per quote from a list the activity hands in, and the adapter edits
 * that list directly. instantiateItem inflates a page. bindView fills in the quote text, an
 * optional author, a favorite toggle that writes the quote back to the database, and a speak
 * button. It may also fill an ad frame with a randomly picked native ad from the application's
 * shared list. When the activity's selected position is 10, unfavoriting removes the quote from
 * the list and triggers a rebuild, which getItemPosition turns into recreating every page.
 */
package com.syritix.quote.viewpager

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.syritix.lovequotes.R
import com.syritix.quote.MyApplication
import com.syritix.quote.alert.AppUtils
import com.syritix.quote.alert.QuoteHolder
import kotlin.random.Random

class QuotePagerAdapter(quoteList: MutableList<QuoteHolder>, activity:QuoteViewPagerActivity,
                         font_main_item: Typeface, showAuthor:Boolean):PagerAdapter(){

    companion object {
        private var TAG = "QuotePagerAdapter"
        /**
         * The seed is fixed and the generator sits in the companion object, so all adapters share
         * one generator whose sequence of picks is the same on every process start.
         */
        private val random = Random(5)
    }

    private var nativeAd: UnifiedNativeAd? = null
    /**
     * This is the caller's list object itself, not a copy, so removals made in the favorite click
     * handler also show in the caller's list.
     */
    val quotes: MutableList<QuoteHolder> = quoteList
    val activity:QuoteViewPagerActivity = activity
    private val app: MyApplication = activity.application as MyApplication
    private val typeface: Typeface = font_main_item
    private val showAuthor: Boolean = showAuthor


    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        AppUtils.logDebugMessage(TAG, "instantiateItem")
        // The page is inflated without attaching, then added to the container. The layout itself
        // is returned as the page key that isViewFromObject compares against.
        val layout = LayoutInflater.from(activity).inflate(R.layout.quotes_view_pager_adapter_layout, container, false) as ViewGroup
        bindView(layout, quotes[position])
        container.addView(layout)
        return layout
    }

    private fun bindView(pagerView: ViewGroup, quoteHolder: QuoteHolder) {

        pagerView.findViewById<TextView>(R.id.quote).text = quoteHolder.quote
        pagerView.findViewById<TextView>(R.id.quote).setTypeface(typeface)

        // The author line is shown only when showAuthor is set and the activity's nav mode is 10
        // or 5. Otherwise the author view keeps the visibility it has in the layout.
        if (showAuthor && (activity.getNavModeValue() == 10
                        || activity.getNavModeValue() == 5)) {
            val authorLayout = pagerView.findViewById<TextView>(R.id.author)
            authorLayout.text = ("- " + quoteHolder.author)
            authorLayout.visibility = View.VISIBLE
        }

        if (quoteHolder.isActive) {
            pagerView.findViewById<ImageView>(R.id.favorite_button).setImageResource(R.drawable.ic_favorite)
        } else {
            pagerView.findViewById<ImageView>(R.id.favorite_button).setImageResource(R.drawable.un_favorite)
        }
        pagerView.findViewById<ImageView>(R.id.favorite_button).setOnClickListener(object :View.OnClickListener{

            override fun onClick(view: View?) {

                // The isActive value read at click time chooses the branch, and status is set to
                // the opposite value. The icon and zoom animation follow, and updateQuote then
                // writes the quote back on the click's thread.
                if (quoteHolder.isActive) {
                    quoteHolder.status = 0
                    pagerView.findViewById<ImageView>(R.id.favorite_button).setImageResource(R.drawable.un_favorite)
                    view?.startAnimation(app.zoomOut)
                } else {
                    quoteHolder.status = 1
                    pagerView.findViewById<ImageView>(R.id.favorite_button).setImageResource(R.drawable.ic_favorite)
                    view?.startAnimation(app.zoomIn)
                }
                AppUtils.getDatabase(activity).updateQuote(quoteHolder)

                // When the selected position is 10, a quote that is no longer active is removed
                // from the shared list, which lowers getCount, and the pages are rebuilt.
                if (activity.selectedPosition == 10) {
                    if (!quoteHolder.isActive) {
                        quotes.remove(quoteHolder)
                    }
                    this@QuotePagerAdapter.notifyDataSetChanged()
                }
            }
        })


        pagerView.findViewById<ImageView>(R.id.speak_button).setOnClickListener(object :View.OnClickListener{
            override fun onClick( view: View?) {
                activity.speakQuote(quoteHolder)
            }
        })

        // The ad frame is shown only when ads are allowed, at least one native ad is loaded and
        // the native-ads-search setting is on. Otherwise it is set to GONE, so the page keeps no
        // space for it.
        val nativeAdsSize: Int = app.nativeAds.size
        if (AppUtils.shouldShowAds(activity) && nativeAdsSize > 0 && AppUtils.isShowNativeAdsSearch(activity)) {
            pagerView.findViewById<FrameLayout>(R.id.ad_frame).visibility = View.VISIBLE

            // A fresh ad view is inflated for each page with no parent. The frame is emptied
            // before the view is added, so the frame never holds more than one ad view.
            val adView = activity.getLayoutInflater().inflate(R.layout.ad_unified, null) as UnifiedNativeAdView
            // Pick a random loaded ad
            var pos:Int = random.nextInt(nativeAdsSize)
            if(pos < 0)
                pos = 0
            populateAdView(app.nativeAds[pos], adView)
            AppUtils.logDebugMessage(TAG, "adsSize= $nativeAdsSize, pos $pos")

            pagerView.findViewById<FrameLayout>(R.id.ad_frame).removeAllViews()
            pagerView.findViewById<FrameLayout>(R.id.ad_frame).addView(adView)
        } else {
            pagerView.findViewById<FrameLayout>(R.id.ad_frame).visibility = View.GONE
        }

    }

    private fun populateAdView(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView) {
        // This field holds only the latest ad, and destroy() is called on the previous one before it
        // is replaced, unless the app's shared list still holds it for other pages.
        if (this.nativeAd != null && !app.nativeAds.contains(this.nativeAd!!)) {
            this.nativeAd!!.destroy()
        }

        this.nativeAd = nativeAd

        // All asset views are registered and filled before setNativeAd hands the ad to the view at
        // the end of this method.
        adView.mediaView = adView.findViewById<View>(R.id.ad_media) as MediaView

        adView.headlineView = adView.findViewById(R.id.ad_headline)
        adView.bodyView = adView.findViewById(R.id.ad_body)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(R.id.ad_app_icon)
        adView.priceView = adView.findViewById(R.id.ad_price)
        adView.starRatingView = adView.findViewById(R.id.ad_stars)
        adView.storeView = adView.findViewById(R.id.ad_store)
        adView.advertiserView = adView.findViewById(R.id.ad_advertiser)


        (adView.headlineView as TextView).text = nativeAd.headline

        // A missing text asset hides its view with INVISIBLE, which keeps its space in the layout.
        // A missing icon below uses GONE and frees that space.
        if (nativeAd.body == null) {
            adView.bodyView.visibility = View.INVISIBLE
        } else {
            adView.bodyView.visibility = View.VISIBLE
            (adView.bodyView as TextView).text = nativeAd.body
        }

        if (nativeAd.callToAction == null) {
            adView.callToActionView.visibility = View.INVISIBLE
        } else {
            adView.callToActionView.visibility = View.VISIBLE
            (adView.callToActionView as Button).text = nativeAd.callToAction
        }

        if (nativeAd.icon == null) {
            adView.iconView.visibility = View.GONE
        } else {
            (adView.iconView as ImageView).setImageDrawable(nativeAd.icon!!.drawable)
            adView.iconView.visibility = View.VISIBLE
        }

        if (nativeAd.price == null) {
            adView.priceView.visibility = View.INVISIBLE
        } else {
            adView.priceView.visibility = View.VISIBLE
            (adView.priceView as TextView).text = nativeAd.price
        }

        if (nativeAd.store == null) {
            adView.storeView.visibility = View.INVISIBLE
        } else {
            adView.storeView.visibility = View.VISIBLE
            (adView.storeView as TextView).text =  nativeAd.store
        }

        if (nativeAd.starRating == null) {
            adView.starRatingView.visibility = View.INVISIBLE
        } else {
            (adView.starRatingView as RatingBar).rating = nativeAd.starRating!!.toFloat()
            adView.starRatingView.visibility = View.VISIBLE
        }

        if (nativeAd.advertiser == null) {
            adView.advertiserView.visibility = View.INVISIBLE
        } else {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            adView.advertiserView.visibility = View.VISIBLE
        }

        adView.setNativeAd(nativeAd)

        // Video callbacks are attached only when the ad has video content, and the callback adds
        // nothing beyond the base class.
        val vc = nativeAd.videoController

        if (vc.hasVideoContent()) {
            vc.setVideoLifecycleCallbacks(VideoLifecycleCallback())
        }
    }

    class VideoLifecycleCallback : VideoController.VideoLifecycleCallbacks() {
        override fun onVideoEnd() {
            super.onVideoEnd()
        }
    }

    /**
     * Pages are keyed by their own root view, so a view belongs to a key only when the two are the
     * same object.
     */
    override fun isViewFromObject(view: View, any: Any): Boolean {
        return view == any
    }

    override fun getCount(): Int {
        return quotes.size
    }

    /**
     * Every page is rebuilt on a change, so a quote removed from the list leaves the pager.
     */
    override fun getItemPosition(any: Any): Int {
        return POSITION_NONE
    }

    /**
     * This only detaches the page. The ad held in the nativeAd field is not destroyed here.
     */
    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }
}
