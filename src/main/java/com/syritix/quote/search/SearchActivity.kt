/*
 * Shows one quote picked from search results. onCreate reads the SearchItem that newIntent packed,
 * loads the quote by its row id, and fills in the text, the category title and, when adsEnabled is
 * set, the author line. The favorite button flips the quote's status between 1 and 0, saves it
 * right away and sets favoriteChanged, which finishActivity turns into RESULT_OK or
 * RESULT_CANCELED for the caller. Text-to-speech is set up in onResume, stopped in onPause and
 * shut down in finishActivity. When ads are allowed, a banner is added and, if search native ads
 * are on, a native ad is loaded and then inflated from its listener's onAdLoaded.
 */
package com.syritix.quote.search

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdIconView
import com.facebook.ads.AdOptionsView
import com.facebook.ads.AdSettings
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener
import com.google.android.gms.ads.AdView
import com.syritix.lovequotes.R
import com.syritix.quote.BaseActivity
import com.syritix.quote.MyApplication
import com.syritix.quote.alert.AppUtils
import com.syritix.quote.alert.QuoteHolder

class SearchActivity : BaseActivity() {

    /**
     * Loaded once in onCreate from the database; null means the row was not found, and the screen
     * closes. The private setter stops other classes from replacing it.
     */
    var quote: QuoteHolder? = null
        private set
    /**
     * Assigned only on the ad path in onCreate, so reading it anywhere else before that path runs
     * would throw.
     */
    private lateinit var nativeAdLayout: NativeAdLayout
    /**
     * Assigned only in loadNativeAd, which is why onDestroy checks isInitialized before destroying
     * it.
     */
    private lateinit var nativeAd: NativeAd
    /**
     * Set to true on any toggle, even one that is toggled back, so the caller gets RESULT_OK after
     * two taps as well.
     */
    private var favoriteChanged: Boolean? = false

    /**
     * Back goes through finishActivity so that speech is shut down and the favorite result is set
     * before closing.
     */
    override fun onBackPressed() {
        finishActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        // Without the extra there is no row to show, so the activity finishes with plain finish
        // and sets no result.
        if (intent != null && intent.hasExtra("intent_extras")) {
            val searchItem = intent.getParcelableExtra<SearchResultsAdapter.SearchItem>("intent_extras")
            // rowId is the value taken from column 0 of the search cursor when the SearchItem was
            // built.
            quote = AppUtils.getDatabase(this).getQuoteById(searchItem!!.rowId)
            (getApplicationContext() as MyApplication).refreshGoogleInterstitial()
            // favoriteChanged is still false at this point, so finishActivity reports
            // RESULT_CANCELED.
            if (quote == null) {
                finishActivity()
                return
            }
            val quoteView = findViewById<TextView>(R.id.quote)
            quoteView.setText(quote!!.quote)
            quoteView.setTypeface(fontSecondary)
            val actionBar = getSupportActionBar()
            actionBar?.setTitle(quote!!.category)

            // The author line is made visible only when adsEnabled is true.
            if (adsEnabled!!) {
                val authorText = findViewById<TextView>(R.id.author_text)
                authorText.setText("- " + quote!!.author)
                authorText.setTypeface(fontSecondary)
                authorText.setVisibility(View.VISIBLE)
            }

            findViewById<ImageView>(R.id.speak_button).setOnClickListener(View.OnClickListener {
                speakQuote()
            })
            // The icon shows the stored state: isActive true gives the filled icon, false the
            // outline one.
            if (quote?.isActive!!) {
                findViewById<ImageView>(R.id.favorite_button).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_favorite))
            } else {
                findViewById<ImageView>(R.id.favorite_button).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.un_favorite))
            }
            // Each tap inverts the state. For example, status 1 becomes 0 with the zoom-out
            // animation. The whole quote is then written back, so the change is saved before the
            // screen returns.
            findViewById<ImageView>(R.id.favorite_button).setOnClickListener(View.OnClickListener { view ->
                if (quote?.isActive!!) {
                    quote?.status = 0
                    findViewById<ImageView>(R.id.favorite_button).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.un_favorite))
                    view?.startAnimation((getApplication() as MyApplication).zoomOut)
                } else {
                    quote?.status = 1
                    findViewById<ImageView>(R.id.favorite_button).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_favorite))
                    view?.startAnimation((getApplication() as MyApplication).zoomIn)
                }
                favoriteChanged = true
                AppUtils.getDatabase(this).updateQuote(quote)
            })
            // adView is placed in its now-visible container before loadBannerAd runs, and
            // getAdSize takes that same view to work out the banner size.
            if (AppUtils.shouldShowAds(this)) {
                adView = AdView(this)
                nativeAdLayout = findViewById<View>(R.id.native_ad_container) as NativeAdLayout
                (findViewById<View>(R.id.ad_view_container) as FrameLayout).let {
                    it.visibility = View.VISIBLE
                    it.addView(adView)
                }
                AppUtils.loadBannerAd(this, adView, findViewById<View>(R.id.spacer), getAdSize(adView!!))
                // The native ad is a second placement with its own switch. Its container is made
                // visible before loading so that inflateAd fills a shown layout.
                if (AppUtils.isShowNativeAdsSearch(this)) {
                    nativeAdLayout.visibility = View.VISIBLE
                    loadNativeAd()
                }
            }
        } else {
            finish()
        }
    }

    /**
     * Builds the native ad from the placement key in resources, registers the listed test devices,
     * and starts the load. Results come back through the listener, and only onAdLoaded changes the
     * UI; the other callbacks just log.
     */
    private fun loadNativeAd() {
        nativeAd = NativeAd(this, getString(R.string.facebook_native_adv_sdk_key))
        val testDevices = ArrayList<String>()
        testDevices.add("TEST_DEVICE_HASH_1")
        testDevices.add("TEST_DEVICE_HASH_2")
        testDevices.add("TEST_DEVICE_HASH_3")
        testDevices.add("TEST_DEVICE_HASH_4")
        testDevices.add("TEST_DEVICE_HASH_5")
        AdSettings.addTestDevices(testDevices)
        nativeAd.setAdListener(object : NativeAdListener {
            override fun onMediaDownloaded(ad: Ad) {
                AppUtils.logErrorMessage(TAG, "Native ad finished downloading all assets.")
            }

            override fun onError(ad: Ad?, adError: AdError) {
                AppUtils.logErrorMessage(TAG, "Native ad failed to load: " + adError.errorMessage)
            }

            override fun onAdLoaded(ad: Ad) {
                // Inflates only when the callback is for the ad held in the field.
                if (nativeAd != null && nativeAd == ad) {
                    AppUtils.logDebugMessage(TAG, "Native ad is loaded and ready to be displayed!")
                    inflateAd(nativeAd)
                }
            }

            override fun onAdClicked(ad: Ad) {
                AppUtils.logErrorMessage(TAG, "Native ad clicked!")
            }

            override fun onLoggingImpression(ad: Ad) {
                AppUtils.logErrorMessage(TAG, "Native ad impression logged!")
            }
        })
        nativeAd.loadAd()
    }

    /**
     * Does nothing while textToSpeech is null. Any speech already playing is stopped so that a tap
     * restarts the quote. Exceptions from the engine are reported and logged, not rethrown.
     */
    fun speakQuote() {
        if (textToSpeech == null) {
            return
        }
        try {
            if (textToSpeech!!.isSpeaking) {
                textToSpeech!!.stop()
            }
            // The four-argument speak with an utterance id exists only from Lollipop; QUEUE_FLUSH
            // drops anything pending.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                textToSpeech!!.speak(quote?.quote, TextToSpeech.QUEUE_FLUSH, null)
                return
            }
            textToSpeech!!.speak(quote?.quote, TextToSpeech.QUEUE_FLUSH, null, null)
        } catch (e: Exception) {
            AppUtils.reportException(e, TAG, "Exception during handleSpeakButtonPress in search activity quote = " + quote?.quote)
            AppUtils.logErrorMessage(TAG, e.message)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        getMenuInflater().inflate(R.menu.menu_share, menu)
        return true
    }

    /**
     * Home closes through finishActivity, as back does. Share and copy return true even on
     * failure, because their errors are reported and logged here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> {
                finishActivity()
                return true
            }
            R.id.action_share -> {
                try {
                    AppUtils.shareQuote(this, quote)
                } catch (e: Exception) {
                    AppUtils.reportException(e, TAG, "shareIdiom")
                    AppUtils.logErrorMessage(TAG, e.message)
                }
                return true
            }
            // Puts the formatted quote, followed by the short url, on the clipboard under the app
            // name as label, then shows the platform's "copy" string as a toast.
            R.id.action_copy -> try {
                val url = AppUtils.getShortUrl(this)
                val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboardManager.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), getString(R.string.share_quote, AppUtils.formatQuote(quote))+url))
                AppUtils.showToast(this, getString(android.R.string.copy))
                return true
            } catch (e: Exception) {
                AppUtils.reportException(e, TAG, "shareIdiom")
                AppUtils.logErrorMessage(TAG, e.message)
                return true
            }
            else -> return false
        }
    }

    /**
     * Only stops speech. The engine is not shut down here, and onResume calls initTextToSpeech
     * again when the screen returns.
     */
    override fun onPause() {
        super.onPause()
        if (textToSpeech != null && textToSpeech!!.isSpeaking()) {
            textToSpeech!!.stop()
        }
    }

    override fun onResume() {
        super.onResume()
        initTextToSpeech()
    }

    override fun onDestroy() {
        // nativeAd is released only if loadNativeAd ran.
        if (::nativeAd.isInitialized) {
            nativeAd.destroy()
        }
        super.onDestroy()
    }

    /**
     * Stops and shuts down the engine before finishing. The result code depends only on
     * favoriteChanged, and the empty intent carries no data.
     */
    override fun finishActivity() {
        if (textToSpeech != null) {
            textToSpeech!!.stop()
            textToSpeech!!.shutdown()
        }
        val returnIntent = Intent()
        if (favoriteChanged == true) {
            setResult(Activity.RESULT_OK, returnIntent)
        } else {
            setResult(Activity.RESULT_CANCELED, returnIntent)
        }
        super.finishActivity()
    }

    /**
     * Fills nativeAdLayout with the native ad view. unregisterView first detaches any earlier
     * registration. The layout is then inflated and the AdOptionsView is put at index 0 of
     * ad_choices_container. Finally the texts are filled in, and the media, the icon, the title
     * and the call to action are registered for interaction. Any failure is logged rather than
     * thrown.
     */
    private fun inflateAd(nativeAd: NativeAd) {
        try {
            nativeAd.unregisterView()
            val adView = LayoutInflater.from(this).inflate(R.layout.native_ad_layout, nativeAdLayout, false) as LinearLayout
            nativeAdLayout.addView(adView)
            val adChoicesContainer = findViewById<LinearLayout>(R.id.ad_choices_container)
            val adOptionsView = AdOptionsView(this, nativeAd, nativeAdLayout)
            adChoicesContainer.removeAllViews()
            adChoicesContainer.addView(adOptionsView, 0)
            val nativeAdIcon = adView.findViewById<View>(R.id.native_ad_icon) as AdIconView
            val nativeAdTitle = adView.findViewById<View>(R.id.native_ad_title) as TextView
            val nativeAdMedia = adView.findViewById<View>(R.id.native_ad_media) as MediaView
            val nativeAdSocialContext = adView.findViewById<View>(R.id.native_ad_social_context) as TextView
            val nativeAdBody = adView.findViewById<View>(R.id.native_ad_body) as TextView
            val sponsoredLabel = adView.findViewById<View>(R.id.native_ad_sponsored_label) as TextView
            val nativeAdCallToAction = adView.findViewById<View>(R.id.native_ad_call_to_action) as Button
            nativeAdTitle.text = nativeAd.advertiserName
            nativeAdBody.text = nativeAd.adBodyText
            nativeAdSocialContext.text = nativeAd.adSocialContext
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            nativeAdCallToAction.visibility = if (nativeAd.hasCallToAction()) View.VISIBLE else View.INVISIBLE
            nativeAdCallToAction.text = nativeAd.adCallToAction
            sponsoredLabel.text = nativeAd.getSponsoredTranslation()
            val clickableViews = ArrayList<View>()
            clickableViews.add(nativeAdTitle)
            clickableViews.add(nativeAdCallToAction)
            nativeAd.registerViewForInteraction(adView, nativeAdMedia, nativeAdIcon, clickableViews)
        } catch (e: Exception) {
            AppUtils.logError(TAG, "inflateAd " + e.message, e)
        }
    }

    companion object {
        private var TAG: String = "SearchActivity"

        /**
         * Packs the item under "intent_extras", the same key that onCreate checks for.
         */
        fun newIntent(context: Context, searchItem: SearchResultsAdapter.SearchItem): Intent {
            val intent = Intent(context, SearchActivity::class.java)
            intent.putExtra("intent_extras", searchItem)
            return intent
        }
    }

}
