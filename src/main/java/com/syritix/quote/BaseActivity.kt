/*
 * Provides shared behaviour for the app's activities. On creation it loads two asset fonts. It
 * creates an English text-to-speech engine on demand and ties a banner AdView's pause, resume and
 * destroy calls to the activity lifecycle. Both the back button and the toolbar home item go
 * through finishActivity, which finishes with a left-to-right slide and, when AppUtils allows,
 * asks the MyApplication instance to show an interstitial. The lateinit list views, adView and
 * progressBar are never assigned here, so a subclass that uses them must set them before access.
 */
package com.syritix.quote

import android.graphics.Typeface
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.syritix.lovequotes.R
import com.syritix.quote.alert.AppUtils
import java.util.Locale

open class BaseActivity : AppCompatActivity() {

    var selectedPosition: Int? = -1
    @JvmField
    protected var textToSpeech: TextToSpeech? = null
    protected var adView: AdView? = null
    var remoteConfig: FirebaseRemoteConfig? = null
    var adsDisplayed: Boolean = false
    protected lateinit var linearLayoutManager: LinearLayoutManager
    protected lateinit var recyclerView: RecyclerView
    protected lateinit var indexViewLinear: LinearLayout
    var currentPosition: Int = 0
    lateinit var fontSecondary: Typeface
    lateinit var fontPrimary: Typeface
    var progressBar: ProgressBar? = null
    var isLoading: Boolean = false;
    protected var adsEnabled: Boolean? = true
        private set

    fun getTextToSpeech(): TextToSpeech? {
        return textToSpeech
    }

    /**
     * Once textToSpeech is assigned, later calls reuse that engine. Language and rate are set only
     * in the init callback, and only when the status is anything other than ERROR. A rate of 0.8
     * is slower than the normal 1.0.
     */
    fun initTextToSpeech() {
        if (textToSpeech == null) {
            try {
                textToSpeech = TextToSpeech(this,
                    TextToSpeech.OnInitListener { i ->
                        if (i != TextToSpeech.ERROR) {
                            textToSpeech?.setLanguage(Locale.ENGLISH)
                            textToSpeech?.setSpeechRate(0.8f)
                        }
                    })
            } catch (ex: Exception) {
                // The exception is swallowed, so textToSpeech stays null and a later call tries to
                // construct the engine again.
                AppUtils.reportException(ex, TAG, "initializeTextSpeech")
                ex.printStackTrace()
            }

        }
    }

    companion object {

        private var TAG:String = "BaseActivity"
    }

    fun hideProgressBar() {
        progressBar?.visibility = View.GONE
    }

    fun showProgressBar(title: Int) {
        progressBar?.visibility = View.VISIBLE
    }

    /**
     * Back goes through the overridable finishActivity, so a subclass override changes back
     * behaviour too and can skip or keep the interstitial.
     */
    override fun onBackPressed() {
        finishActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fontSecondary = Typeface.createFromAsset(assets, "fonts/Merienda_Regular.ttf")
        fontPrimary = Typeface.createFromAsset(assets, "fonts/Courgette_Regular.ttf")
        adsEnabled = AppUtils.isTestMode()
    }

    override fun onDestroy() {
        // The banner is destroyed before super.onDestroy; likewise it pauses before super.onPause
        // and resumes after super.onResume. The speech engine is released with the activity.
        adView?.destroy()
        textToSpeech?.shutdown()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.getItemId()
        // The toolbar Up arrow is handled like back and consumed by returning true; any other item
        // falls through to the default handling.
        if (id == android.R.id.home) {
            finishActivity()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        adView?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
    }

    /**
     * finish comes first so that overridePendingTransition applies to this activity's exit. The
     * interstitial is then shown from the application object, not from this finishing activity.
     */
    open fun finishActivity() {
        finish()
        overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_to_right)
        if (AppUtils.isInterstitialAds(this)) {
            // This cast throws ClassCastException if the manifest's application class is not
            // MyApplication.
            val globalApplication = this@BaseActivity.applicationContext as MyApplication
            globalApplication.showInterstitial()
        }
    }


    /**
     * This is the same as finishActivity, except that the interstitial is gated by
     * AppUtils.isShowAdsBackFromList instead of isInterstitialAds.
     */
    open fun finishActivityWithInterstitial() {
        finish()
        overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_to_right)
        if (AppUtils.isShowAdsBackFromList(this)) {
            val globalApplication = this@BaseActivity.applicationContext as MyApplication
            globalApplication.showInterstitial()
        }
    }

    /**
     * Determine the adaptive ad width from the orientation and device display width.
     */

    protected fun getAdSize(adView: AdView): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val windowManager = this.windowManager
        val display = windowManager.defaultDisplay

        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        // The view's width is 0 before it has been laid out, so the full display width is used
        // instead. For example, 1080 px at density 2.625 gives 411 dp after truncation by toInt.
        var adWidthPixels = adView.width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        val adWidth = (adWidthPixels / density).toInt()
        // Anchored adaptive banner size for the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }
}
