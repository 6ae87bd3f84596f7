/*
 * Shows a set of quotes either as a scrolling list or as a swipeable pager, and switches between
 * them with the currentPosition field, which is 0 in list mode and 1 in pager mode. onCreate reads
 * a nav mode and a title from the launch intent and asks PagerViewModel to load the matching quote
 * type. Once data arrives, the observer on dataHolderList shows the no-data text, the pager or the
 * list. Both views share currentQuotePosition: page changes update it, and share, copy and the
 * list scroll read it. The mode and the index survive recreation through the saved-state bundle,
 * and back navigation ends in finishActivity, which releases text-to-speech before the activity
 * closes.
 */
package com.syritix.quote.viewpager

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.ads.AdView
import com.syritix.lovequotes.R
import com.syritix.quote.BaseActivity
import com.syritix.quote.MyApplication
import com.syritix.quote.ZoomOutPageTransformer
import com.syritix.quote.alert.AppUtils
import com.syritix.quote.alert.QuoteHolder

/**
 * Activity containing view pager to show details for the selected quote from the list.
 */
class QuoteViewPagerActivity : BaseActivity(), ViewPager.OnPageChangeListener {
    private lateinit var viewModel: PagerViewModel
    private lateinit var textNoData: TextView
    private lateinit var viewPager: ViewPager
    /**
     * Created on the first findCachedView call and keyed by view id.
     */
    private var viewCache: HashMap<Int, View?>? = null
    private var adapter: QuoteListAdapter? = null
    /**
     * Read from the "intent_extras2" extra, then used both as the action bar title and as the
     * argument to loadQuotes.
     */
    private var title: String? = null

    /**
     * Index of the quote open in the pager, or the row to scroll back to in the list. It starts at
     * 0 and is restored from "intent_extras4" after recreation.
     */
    private var currentQuotePosition = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_pager)
        (applicationContext as MyApplication).refreshGoogleInterstitial()
        viewModel = ViewModelProvider(this).get(PagerViewModel::class.java)
        // Restoring here, before the observer below is registered, lets the first data delivery
        // reopen the same mode and quote after a rotation.
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt("intent_extras3", 0)
            currentQuotePosition = savedInstanceState.getInt("intent_extras4", 0)
        }
        if (intent != null) {
            textNoData = findViewById(R.id.textNoData)
            this.selectedPosition = intent.getIntExtra("intent_extras", -1)
            // getIntExtra falls back to -1 when the extra is missing, so a launch without a nav
            // mode closes the activity at once.
            if (this.selectedPosition != null && this.selectedPosition!! == -1) {
                finishActivity()
            } else {
                // The banner is created and attached only when AppUtils allows ads; otherwise the
                // container keeps its layout visibility and adView is left as it was.
                if (AppUtils.shouldShowAds(this)) {
                    adView = AdView(this)
                    val frameLayout: FrameLayout = findViewById(R.id.ad_view_container)
                    frameLayout.visibility = View.VISIBLE
                    frameLayout.addView(adView)
                    AppUtils.loadBannerAd(this, adView,
                            findCachedView(R.id.spacer),
                            getAdSize(adView!!))
                }
                progressBar = findViewById(R.id.progressBar)
                viewPager = findViewById(R.id.viewpager)
                viewPager.setOnPageChangeListener(this)
                viewPager.setPageTransformer(true, ZoomOutPageTransformer())
                recyclerView = findViewById(R.id.recyclerView)
                linearLayoutManager = LinearLayoutManager(this)
                recyclerView.layoutManager = linearLayoutManager
                title = intent?.getStringExtra("intent_extras2")
                supportActionBar?.title = title
                // Maps the nav mode to a quote type; for example, nav mode 15 calls
                // fetchQuotes(11). Any other value starts no load and shows no progress bar here.
                when (selectedPosition) {
                    5 -> fetchQuotes(10)
                    15 -> fetchQuotes(11)
                    10 -> fetchQuotes(12)
                    20 -> fetchQuotes(5)
                }
                // Chooses the view on every delivery. A single quote always opens in the pager,
                // even in list mode. Two or more quotes open the pager only if pager mode was
                // saved, and the list otherwise.
                viewModel.dataHolderList.observe(this, Observer { quotes ->
                    if (quotes == null || quotes.isEmpty()) {
                        viewPager.visibility = View.GONE
                        textNoData.visibility = View.VISIBLE
                    } else if (quotes.size == 1 || currentPosition == 1) {
                        showViewPager(currentQuotePosition)
                    } else {
                        showQuoteList()
                    }
                    // Runs for every branch, including the empty one, so the progress bar from
                    // fetchQuotes never stays up.
                    hideProgressBar()
                })
            }
        }
    }

    /**
     * Re-reads the same two keys that onCreate reads; this callback runs after onStart, so the
     * values are in place again before any later data delivery.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt("intent_extras3", 0)
            currentQuotePosition = savedInstanceState.getInt("intent_extras4", 0)
        }
    }

    /**
     * Both values are stored so a recreated activity returns to the same mode and quote.
     */
    protected override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("intent_extras3", currentPosition)
        outState.putInt("intent_extras4", currentQuotePosition)
    }

    /**
     * Pager mode inflates the visible share menu, and list mode inflates the hidden variant. Mode
     * switches call invalidateOptionsMenu so this runs again.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (currentPosition == 1) {
            menuInflater.inflate(R.menu.menu_share, menu)
        } else {
            menuInflater.inflate(R.menu.menu_share_hidden, menu)
        }
        return true
    }

    /**
     * Throws if selectedPosition is null; onCreate sets it from the intent before any view is
     * built.
     */
    fun getNavModeValue(): Int {
        return selectedPosition!!
    }

    /**
     * Text-to-speech is stopped and shut down before closing so no utterance outlives the
     * activity; onResume creates it again through initTextToSpeech.
     */
    override fun finishActivity() {
        if (textToSpeech != null) {
            textToSpeech!!.stop()
            textToSpeech!!.shutdown()
        }
        // The result intent carries no extras; the caller only receives RESULT_OK.
        val intent = Intent()
        setResult(Activity.RESULT_OK, intent)
        super.finishActivityWithInterstitial()
    }

    /**
     * Builds the list from dataHolderList, whereas the pager is built from dataList. It then
     * resets the mode to 0 and scrolls back to the last quote that was open in the pager.
     */
    private fun showQuoteList() {
        if (viewModel.dataHolderList.value != null) {
            adapter = QuoteListAdapter(viewModel.dataHolderList.value!!, this, fontPrimary)
            recyclerView.adapter = adapter
            recyclerView.visibility = View.VISIBLE
            viewPager.visibility = View.GONE
            currentPosition = 0
            // currentQuotePosition starts at 0, so with no pager visit yet the list scrolls to its
            // first row.
            if (currentQuotePosition > -1) {
                recyclerView.scrollToPosition(currentQuotePosition)
            }
            invalidateOptionsMenu()
        }
    }

    /**
     * The parameter is the page index to open and shadows the field; this.currentPosition is set
     * to 1 below to mark pager mode, which onCreateOptionsMenu and onBackPressed read. The index is
     * tracked here too, as no page change fires when the pager is already on that page.
     */
    fun showViewPager(currentPosition: Int) {
        // Nothing changes when dataList has no value, but the interstitial refresh after the if
        // block still runs.
        if (viewModel.dataList.value != null) {
            viewPager.adapter = QuotePagerAdapter(viewModel.dataList.value!!.toMutableList(), this, fontSecondary, adsEnabled!!)
            val viewPager = findCachedView(R.id.viewpager) as ViewPager
            viewPager.currentItem = currentPosition
            currentQuotePosition = currentPosition
            this.viewPager.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            this.currentPosition = 1
            invalidateOptionsMenu()
        }
        (applicationContext as MyApplication).refreshGoogleInterstitial()
    }

    /**
     * Stops speech first so audio ends whichever branch is taken.
     */
    override fun onBackPressed() {
        stopSpeech()
        if (currentPosition == 1) {
            // From the pager with more than one quote, back returns to the list instead of
            // closing; with one quote there is no list to return to.
            if (viewModel.dataHolderList.value != null && viewModel.dataHolderList.value!!.size > 1) {
                showQuoteList()
                invalidateOptionsMenu()
                (applicationContext as MyApplication).showInterstitial()
            } else {
                // Nav mode 10 is the only mode that shows an interstitial just before finishing.
                if (this.selectedPosition != null && this.selectedPosition == 10) {
                    (applicationContext as MyApplication).showInterstitial()
                }
                finishActivity()
            }
        } else {
            if (this.selectedPosition != null && this.selectedPosition == 10) {
                (applicationContext as MyApplication).showInterstitial()
            }
            finishActivity()
        }
    }

    /**
     * The share and copy branches catch every exception, report it and still return true, so a
     * failure never falls through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar up button follows the same path as the system back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            // get(currentQuotePosition) indexes dataList, the list behind the pager, so this
            // relies on the pager index.
            R.id.action_share -> {
                try {
                    AppUtils.shareQuote(this, viewModel.dataList.value?.get(currentQuotePosition))
                    true
                } catch (exception: Exception) {
                    AppUtils.reportException(exception, TAG, "shareIdiom")
                    AppUtils.logErrorMessage(TAG, exception.message)
                    true
                }
            }
            // A missing or out-of-range quote fails inside this try. The report then records the
            // nav mode and the index for diagnosis.
            R.id.action_copy -> {
                AppUtils.logDebugMessage(TAG, "onOptionsItemSelected position $currentQuotePosition")
                try {
                    val shortUrl = AppUtils.getShortUrl(this)
                    // The share_quote string wraps the formatted quote, and the short URL from
                    // AppUtils is appended after it.
                    val shareText = getString(R.string.share_quote, AppUtils.formatQuote(viewModel.dataList.value?.get(currentQuotePosition))) + shortUrl
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText(getString(R.string.app_name), shareText)
                    clipboard.setPrimaryClip(clip)
                    AppUtils.showToast(this, getString(android.R.string.copy))
                    true
                } catch (exception: Exception) {
                    AppUtils.reportException(exception, TAG, "shareQuote navMode " + this.selectedPosition + ", currentPosition " + currentQuotePosition)
                    AppUtils.logErrorMessage(TAG, exception.message)
                    true
                }
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * isLoading is true only between onResume and onPause. Text-to-speech is set up again on each
     * resume because finishActivity shuts it down.
     */
    override fun onResume() {
        super.onResume()
        isLoading = true
        (application as MyApplication).loadNativeAds()
        initTextToSpeech()
    }

    /**
     * Stopping speech here keeps audio from playing while the activity is not in the foreground.
     */
    override fun onPause() {
        super.onPause()
        isLoading = false
        stopSpeech()
    }

    /**
     * Does nothing until initTextToSpeech has created the engine. Any utterance in progress is
     * stopped, and QUEUE_FLUSH replaces whatever is queued.
     */
    fun speakQuote(holder: QuoteHolder) {
        if (textToSpeech == null) return
        try {
            if (textToSpeech!!.isSpeaking) {
                textToSpeech!!.stop()
            }
            // Below Lollipop only the overload that takes a parameter map exists; from Lollipop
            // the overload takes a Bundle and an utterance id, both passed as null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                textToSpeech!!.speak(holder.quote, TextToSpeech.QUEUE_FLUSH, null)
            } else {
                textToSpeech!!.speak(holder.quote, TextToSpeech.QUEUE_FLUSH, null, null)
            }
        } catch (exception: Exception) {
            AppUtils.reportException(exception, TAG, "Exception during handleSpeakButtonPress in search activity quote = " + holder.quote)
            AppUtils.logErrorMessage(TAG, exception.message)
        }
    }

    private fun stopSpeech() {
        if (textToSpeech != null && textToSpeech!!.isSpeaking) {
            textToSpeech!!.stop()
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    /**
     * Keeps share and copy aimed at the visible page and silences the quote read aloud from the
     * previous page.
     */
    override fun onPageSelected(position: Int) {
        currentQuotePosition = position
        stopSpeech()
    }

    /**
     * Caches lookups by id. An id that findViewById cannot resolve is stored as null and is
     * searched again on the next call.
     */
    fun findCachedView(viewId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![viewId]
        if (view == null) {
            view = findViewById(viewId)
            viewCache!![viewId] = view
        }
        return view
    }

    /**
     * Shows the progress bar before the request, and the observer in onCreate hides it when data
     * arrives.
     */
    private fun fetchQuotes(quoteType: Int) {
        showProgressBar(R.string.progress_title_setup)
        // title!! throws when the launch intent has no "intent_extras2" extra; createIntent always
        // supplies it.
        viewModel.loadQuotes(quoteType, title!!)
    }

    companion object {
        private val TAG = "QuoteViewPagerActivity"

        /**
         * Writes the two extras onCreate reads: position becomes the nav mode, and value becomes
         * the title and the load argument.
         */
        fun createIntent(context: Context, position: Int, value: String): Intent {
            val intent = Intent(context, QuoteViewPagerActivity::class.java)
            intent.putExtra("intent_extras", position)
            intent.putExtra("intent_extras2", value)
            return intent
        }
    }
}
