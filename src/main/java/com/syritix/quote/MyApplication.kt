/*
 * Holds process-wide ad state. On start it initializes Firebase and Crashlytics, follows the
 * system night mode and loads two heart zoom animations. When AppUtils.shouldShowAds allows, it
 * also initializes the Google and Facebook ad SDKs and preloads one interstitial from each.
 * Activities reach it through applicationContext and call showInterstitial, which tries the
 * network chosen by AppUtils.isShowGoogleAdsFirst and falls back to the other; each network's
 * close or dismiss callback starts the next load. loadNativeAds appends Google native ads to the
 * public nativeAds list, requesting a new batch only while the list holds fewer than ten.
 */
package com.syritix.quote

import android.app.Application
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatDelegate
import com.facebook.ads.AbstractAdListener
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.InterstitialAd
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.syritix.lovequotes.R
import com.syritix.quote.alert.AppUtils

class MyApplication : Application() {

    private var googleInterstitialAd: com.google.android.gms.ads.InterstitialAd? = null
    private var facebookInterstitialAd: InterstitialAd? = null
    lateinit var zoomIn: Animation
    lateinit var zoomOut: Animation
    /**
     * Counts consecutive Facebook interstitial load failures. It is reset to 0 only by a
     * successful load and caps the automatic retries.
     */
    private var reloadCount: Short = 0
    private var nativeAdLoader: AdLoader? = null
    private val TAG = "MyApplication"
    /**
     * The same value serves as the Facebook retry cap and as the number of native ads requested
     * per loadAds call.
     */
    private val adRequestCount = 5
    /**
     * This list grows only through the native-ad callback and is emptied only when loadNativeAds
     * finds ads switched off; callers read it directly.
     */
    val nativeAds = mutableListOf<UnifiedNativeAd>()
    var skuPrice: String? = null

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        initAds()
        zoomIn = AnimationUtils.loadAnimation(this, R.anim.zoom_heart)
        zoomOut = AnimationUtils.loadAnimation(this, R.anim.zoom_out_heart)
        val crashlytics = FirebaseCrashlytics.getInstance()
        // Crash collection is switched on for every build, with no condition.
        crashlytics.setCrashlyticsCollectionEnabled(true)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    fun updateSkuDetails(price: String?) { skuPrice = price }

    fun logEvent(eventName: String) {

    }


    fun setNativeAdLoading(isLoading: Boolean) {
    }

    /**
     * MobileAds and the Google interstitial are set up before the process check, so they also run
     * in Audience Network's separate ad process. Only the Facebook setup is skipped there, since
     * Application.onCreate runs once in each process.
     */
    private fun initAds() {
        if (!AppUtils.shouldShowAds(this)) {
            return
        }
        MobileAds.initialize(this, getString(R.string.ad_app_id))
        loadGoogleInterstitial()
        if (AudienceNetworkAds.isInAdsProcess(this)) {
            return
        }
        AudienceNetworkAds.initialize(this);
        loadFacebookInterstitial()
    }

    private fun loadFacebookInterstitial() {
        // Because && binds tighter than ||, this returns when ads are off, or when an ad object
        // exists and already holds a loaded ad.
        if (!AppUtils.shouldShowAds(this) || facebookInterstitialAd != null && facebookInterstitialAd!!.isAdLoaded) {
            return
        }
        // The ad object and its listener are created only once; later calls reuse them and just
        // request another load.
        if (facebookInterstitialAd == null) {
            facebookInterstitialAd =
                InterstitialAd(this, getString(R.string.facebook_adv_sdk_key))
            facebookInterstitialAd!!.setAdListener(object : AbstractAdListener() {

                override fun onAdLoaded(ad: Ad) {
                    reloadCount = 0
                    AppUtils.logErrorMessage(TAG, "Interstitial Facebook onAdLoaded ")
                }

                override fun onError(ad: Ad, error: AdError) {
                    // For example, failures 1 to 4 each trigger another load. The fifth failure
                    // makes reloadCount 5, which is not below adRequestCount, so retries stop.
                    // That gives five load attempts in total until a success resets the count.
                    reloadCount++
                    if (reloadCount < adRequestCount) {
                        loadFacebookInterstitial()
                    }
                    AppUtils.logErrorMessage(
                        TAG,
                        "Interstitial Facebook onError " + error.errorMessage + ", numOfReloadTry " + reloadCount
                    )
                }

                override fun onAdClicked(ad: Ad) {

                }

                override fun onLoggingImpression(ad: Ad) {
                    AppUtils.logDebugMessage(TAG, "Interstitial Facebook onLoggingImpression ")
                }

                override fun onInterstitialDisplayed(ad: Ad) {

                }

                override fun onInterstitialDismissed(ad: Ad) {
                    loadFacebookInterstitial()
                }
            })
        }

        if (!facebookInterstitialAd!!.isAdLoaded) {
            facebookInterstitialAd!!.loadAd()
        }
    }

    private fun loadGoogleInterstitial() {
        if (!AppUtils.shouldShowAds(this)) {
            return
        }
        if (googleInterstitialAd == null) {
            googleInterstitialAd = createGoogleInterstitial()
        }

        // Skipping while a request is in flight or an ad is waiting to be shown prevents duplicate
        // requests. The same guard applies to refreshGoogleInterstitial and onAdClosed.
        if (googleInterstitialAd!!.isLoading || googleInterstitialAd!!.isLoaded) {
            return
        }
        val adRequest = AdRequest.Builder().build()
        googleInterstitialAd!!.loadAd(adRequest)
    }

    fun refreshGoogleInterstitial() {
        loadGoogleInterstitial()
    }

    private fun createGoogleInterstitial(): com.google.android.gms.ads.InterstitialAd {
        val mInterstitialAd = com.google.android.gms.ads.InterstitialAd(this)
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id))
        mInterstitialAd.setAdListener(object : AdListener() {
            // Unlike the Facebook path, a failure here starts no retry. The next Google load
            // happens only when refreshGoogleInterstitial or loadGoogleInterstitial is called
            // again.
            override fun onAdFailedToLoad(errorCode: Int) {
                // Code to be executed when an ad request fails.
                AppUtils.logErrorMessage(
                    TAG,
                    "mInterstitialAd Google onAdFailedToLoad mInterstitialAd error $errorCode"
                )
            }

            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                AppUtils.logErrorMessage(TAG, "mInterstitialAd Google onAdLoaded addLoaded")
            }

            override fun onAdClosed() {
                // Code to be executed when the ad is closed: load the next one.
                AppUtils.logDebugMessage(TAG, "mInterstitialAd Google onAdClosed addClosed")
                loadGoogleInterstitial()
            }
        })
        return mInterstitialAd
    }

    /**
     * Returns true only when show() reports success. A missing or unloaded ad returns false. A
     * loaded but invalidated ad starts a reload and still returns false, so showInterstitial falls
     * back to Google.
     */
    private fun showFacebookInterstitial(): Boolean {
        facebookInterstitialAd?.let {
            if (!it.isAdLoaded) {
                return false
            }

            if (!it.isAdInvalidated) {
                return it.show()
            }

            try {
                it.loadAd()
            } catch (e: Throwable) {
                AppUtils.logError(TAG, "Interstitial showFacebookAds " + e.message, e)
            }
        }

        return false
    }

    /**
     * With Google first: show Google if loaded, otherwise try Facebook, and log an error if
     * neither shows. With Facebook first: try Facebook, then Google, and do nothing further if
     * neither shows. Any exception from show is caught and reported through two AppUtils calls.
     */
    fun showInterstitial() {
        if (!AppUtils.shouldShowAds(this)) {
            return
        }
        try {
            if (AppUtils.isShowGoogleAdsFirst(this)) {
                // An unloaded Google ad is not requested here; it reloads only after an earlier ad
                // closes or when refreshGoogleInterstitial is called.
                if (googleInterstitialAd != null && googleInterstitialAd!!.isLoaded) {
                    googleInterstitialAd!!.show()
                    AppUtils.logDebugMessage(TAG, "mInterstitialAd showInterstitial")
                } else {
                    if (!showFacebookInterstitial()) {
                        AppUtils.logErrorMessage(
                            TAG,
                            "Interstitial showInterstitial Google or Facebook ad not loaded"
                        )
                    }
                }
            } else {
                if (showFacebookInterstitial()) {
                    AppUtils.logDebugMessage(TAG, "Interstitial showInterstitial Facebook ad")
                } else if (googleInterstitialAd != null && googleInterstitialAd!!.isLoaded) {
                    googleInterstitialAd!!.show()
                    AppUtils.logDebugMessage(TAG, "mInterstitialAd showInterstitial")
                }
            }
        } catch (e: Exception) {
            AppUtils.logError(TAG, "showInterstitial " + e.message, e)
            AppUtils.logExceptionWithMessage(TAG, "showInterstitial " + e.message, e)
        }

    }

    /**
     * Switching ads off empties any cached native ads. The limit check runs before each request,
     * so the list can exceed ten; with 9 ads cached, a batch of 5 can bring it to 14.
     */
    fun loadNativeAds() {
        if (!AppUtils.shouldShowAds(this)) {
            nativeAds.clear()
            return
        }
        if (nativeAds.size >= 10) {
            return
        }

        val builder =
             AdLoader.Builder(
                this, getString(R.string.google_native_ads)
            )

        // Each ad in the batch arrives through this callback separately and is appended in arrival
        // order.
        builder.forUnifiedNativeAd { ad ->
            nativeAds.add(ad)
            if (!nativeAdLoader!!.isLoading) {
                setNativeAdLoading(true)
            }
            AppUtils.logDebugMessage(TAG, "Loading ads, size = " + nativeAds.size)
        }

        builder.withAdListener(object : AdListener() {

            // This only logs. No new request is made here, so more ads arrive only from a later
            // loadNativeAds call.
            override fun onAdFailedToLoad(errorCode: Int) {
                // Log the failure.
                AppUtils.logErrorMessage(
                    TAG,
                    "The previous native ad failed to load. Attempting to load another."
                )
                if (!nativeAdLoader!!.isLoading) {
                    setNativeAdLoading(true)
                }
            }
        })

        // nativeAdLoader must be assigned before loadAds, because both callbacks dereference it
        // with !!.
        nativeAdLoader = builder.build()

        // Each call builds a new AdLoader and replaces the field, so the earlier loader's
        // callbacks then dereference the newest loader.
        val adRequest = AdRequest.Builder()
        nativeAdLoader?.let {
            adRequest.addTestDevice("D9A60DA02647CE142994314BF0771106")
            it.loadAds(
                adRequest.build(), adRequestCount
            )
        }
    }

}
