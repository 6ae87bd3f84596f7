/*
 * Runs the app's main screen: a quote list with a tappable index column, a navigation drawer that
 * switches sections, search suggestions drawn from the quote content provider, update and rating
 * prompts, and the in-app purchase that removes ads. onCreate picks the ad or ad-free layout,
 * creates the billing manager, starts a remote config fetch and observes the view model. The type
 * number that the view model emits is routed to onLoadFinished, which fills the index and the
 * list. Dialogs carry integer ids, and the same ids come back through onPositiveClick and
 * onNegativeClick. Delayed dialogs and the drawer reveal depend on adsDisplayed, which onResume
 * sets and onPause clears.
 */
package com.syritix.quote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.android.gms.ads.AdView
import com.google.android.material.navigation.NavigationView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.syritix.lovequotes.R
import com.syritix.quote.alert.AlertDialogFragment
import com.syritix.quote.alert.AlertDialogFragment.AlertClickListener
import com.syritix.quote.alert.AppUtils
import com.syritix.quote.alert.QuoteHolder
import com.syritix.quote.billing.BillingManager
import com.syritix.quote.db.QuoteContentProvider
import com.syritix.quote.search.SearchActivity
import com.syritix.quote.search.SearchResultsAdapter
import com.syritix.quote.search.SearchResultsAdapter.SearchItem
import com.syritix.quote.viewpager.QuoteViewPagerActivity
import java.util.ArrayList

/**
 * Serves as its own listener for drawer item selection, alert dialog buttons and billing events,
 * so most overrides below are entered from those components and not from other methods here.
 */
class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener, AlertClickListener,
    BillingManager.BillingUpdatesListener {

    /**
     * Scroll container around the index column; setIndexVisibility shows or hides it together with
     * the list state.
     */
    private lateinit var indexScrollView: ScrollView

    /**
     * Becomes true once an update dialog (103 or 114) has been shown in this instance. While it is
     * set, checkNormalUpdate returns early, checkRatingDialog schedules nothing and the fetch
     * callback does not call checkForceUpdate again. It is cleared only by the positive button of
     * dialogs 103 and 114.
     */
    private var forceUpdate: Boolean = false

    private var searchView: SearchView? = null
    private var suggestionsAdapter: SearchResultsAdapter? = null
    /**
     * Holds the remote config string under "decipherkey_new". It is read once before the fetch and
     * again after a successful fetch. A change from empty to non-empty during that fetch triggers
     * showDrawer.
     */
    private var decipherKey: String? = null

    /**
     * Guards unregisterReceiver in showDrawer: the flag is reset before unregistering, so one
     * registration is unregistered at most once.
     */
    private var receiverRegistered: Boolean = false
    private var receiver: SearchReceiver? = null
    private lateinit var viewModel: MainViewModel

    /**
     * Set by handlePurchase when a purchase arrives before the quote database exists.
     * onLoadFinished type 1 then restarts the activity instead of loading the default section.
     */
    private var purchasePending: Boolean = false

    /**
     * The billing fields work together: billingReady is set only after a successful setup,
     * skuDetails comes from onSkuDetailsLoaded and feeds processBilling, and purchase is stored by
     * handlePurchase for the nav_consume item.
     */
    private var billingManager : BillingManager? = null
    private var purchase: Purchase?= null
    private var skuDetails: SkuDetails?= null
    private var billingReady: Boolean= false

    /**
     * When a force update is flagged and the remote config version is newer than this build,
     * shows the update dialog; otherwise stores the current version.
     */
    private fun checkForceUpdate() {
        // The same literal appears in checkNormalUpdate and in the drawer title. Each comparison
        // below is made against it.
        val currentVersion : Int = 12
        val savedVersion = AppUtils.getVersion(this)

        AppUtils.logDebugMessage(TAG,
                "currentVersion "+currentVersion+", savedVersion "+savedVersion+", versionFromConfig , isFCUPdate "
                        +AppUtils.isForceUpdate(this))

        // A saved version of 0 is handled as nothing recorded: the current version is stored and
        // no dialog is shown, even when the force flag is set.
        if(savedVersion == 0){
            AppUtils.setVersion(this, currentVersion)
        }else if(AppUtils.isForceUpdate(this)) {
            // Example with current 12: saved 12 and remote 12 clears the flag. Remote 13 fails the
            // second test and shows dialog 103, as does a saved 13, which fails the first test.
            if(savedVersion <= currentVersion && currentVersion >= AppUtils.getRemoteVersion(this)) {
                AppUtils.setVersion(this, currentVersion)
                AppUtils.setForceUpdate(this, false)
                AppUtils.logDebugMessage(TAG, "App has been updated, setForceUpdate false")
            }else{
                AppUtils.logDebugMessage(TAG, "setForceUpdate true versionFromConfig "+AppUtils.getRemoteVersion(this))
                AppUtils.setForceUpdate(this, true)
                forceUpdate = true
                // Dialog 103 passes an empty negative label. Its positive handler in
                // onPositiveClick opens the rating page and finishes the activity.
                AppUtils.showMessageDialog(supportFragmentManager, getString(R.string.update),
                        getString(R.string.update_text),
                        getString(R.string.ok), "", 103)
            }
        }else{
            AppUtils.setVersion(this, currentVersion)
        }
    }

    /**
     * Soft-update check, reached only from the fetch callback when the force flag is off. It does
     * nothing after an update dialog has already been shown. When the remote version is above 12
     * it shows dialog 114 with yes and no buttons and sets forceUpdate, which also suppresses
     * rating dialogs. Otherwise it stores the current version. Example: remote 13 prompts, and
     * remote 12 only saves 12.
     */
    private fun checkNormalUpdate() {
        if(forceUpdate){
            return
        }
        val currentVersion : Int = 12
        val savedVersion = AppUtils.getVersion(this)
        val versionFromConfig: Int = AppUtils.getRemoteVersion(this)
        AppUtils.logDebugMessage(TAG,
            "checkForNormalUpdateDialog currentVersion "+currentVersion+", savedVersion "+savedVersion+
                    ", versionFromConfig "+versionFromConfig)

        if(savedVersion == 0){
            AppUtils.setVersion(this, currentVersion)
        }else if(currentVersion < versionFromConfig) {
            forceUpdate = true
            AppUtils.logDebugMessage(TAG, "App needs update, create a dialog")
            AppUtils.showMessageDialog(supportFragmentManager, getString(R.string.update),
                getString(R.string.update_soft_text),
                getString(R.string.yes), getString(R.string.no), 114)
        }else{
            AppUtils.setVersion(this, currentVersion)
        }
    }

    /**
     * Runs from each onResume, so the launch counter counts resumes, not only cold starts. It
     * needs isLoading (set in onResume) and no update dialog shown. Trace: counts 1 and 2 do
     * nothing. A count of 3 shows rate dialog 102 only if the stored rating-yes count is below 2.
     * A count of 6 shows share dialog 110. Counts of 4 or 5 show remove-ads dialog 160 only while
     * ads are shown.
     */
    private fun checkRatingDialog(){
        if(isLoading){
            if(!forceUpdate){
                val launches: Int = AppUtils.incrementLaunches(AppUtils.getPreferences(this))
                AppUtils.logDebugMessage(TAG,
                    "checkForRatingDialog launches "+launches+", FREQUENCY_OF_LAUNCH "
                )
                if(launches > 2){
                    if(launches%3==0) { // every 3rd launch
                        if(launches%2==0){ // every 6th launch
                            scheduleRatingDialog(110)
                        }else if(AppUtils.getRatingYes(AppUtils.getPreferences(this)) < 2) {
                            scheduleRatingDialog(102)
                        }
                    }else if(AppUtils.shouldShowAds(this)){
                        scheduleRatingDialog(160)
                    }
                }
            }
        }
    }


    /**
     * Text-to-speech is stopped and shut down before finishing so it does not keep speaking after
     * the screen is gone. The transition call sets the slide animation that the following finish
     * uses.
     */
    private fun closeActivity(){
        if(textToSpeech != null){
            textToSpeech!!.stop()
            textToSpeech!!.shutdown()
        }
        overridePendingTransition(R.anim.activity_on_from_right, R.anim.activity_off_to_left)
        finish()
    }

    private fun fetchRemoteConfig(){
        // Defaults are set first, so the synchronous reads below return default or previously
        // activated values before any network result arrives.
        remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig?.setDefaults(R.xml.remote_config_defaults)

        // Keeps the pre-fetch key so the callback can tell whether the fetch turned an empty key
        // into a non-empty one.
        decipherKey = remoteConfig?.getString("decipherkey_new")

        // get latest saved values
        AppUtils.setForceUpdate(this, remoteConfig?.getBoolean("fcupdate")!!)
        // These preference writes run before the fetch, so checkForceUpdate in onResume sees the
        // last activated flag and version even if this fetch fails.
        AppUtils.setRemoteVersion(this, remoteConfig?.getLong("fcupdate_version")!!)
        AppUtils.saveShortUrl(this, remoteConfig?.getString("short_url"))

        // A cache expiration of 0 seconds means no earlier fetch result is reused, so every call
        // asks the server.
        val cacheExpiration = 0L // fetch = 0
        val task: Task<Void> = remoteConfig?.fetch(cacheExpiration)!!
        // Registered with this activity, so the listener is removed when the activity stops, and
        // no callback reaches a stopped screen.
        task.addOnCompleteListener(this, object : OnCompleteListener<Void> {
            override fun onComplete(task: Task<Void>) {
                if (task.isSuccessful) {
                    // Remote values are copied into AppUtils preferences so that other screens and
                    // later launches read them without touching remote config.
                    remoteConfig?.activate()
                    val interstitialAds = remoteConfig?.getBoolean("interstitial_ads")!!
                    val showAdsBackFromList = remoteConfig?.getBoolean("show_ads_back_from_list")!!
                    val showNativeAdsSearch = remoteConfig?.getBoolean("show_native_ads_search")!!
                    val fcEnable = remoteConfig?.getBoolean("fcupdate")!!
                    val fcVersion = remoteConfig?.getLong("fcupdate_version")!!
                    val shortUrl = remoteConfig?.getString("short_url")
                    val showGoogleAdsFirst = remoteConfig!!.getBoolean("show_google_ads_first")

                    AppUtils.setShowGoogleAdsFirst(this@MainActivity, showGoogleAdsFirst)
                    AppUtils.saveShortUrl(this@MainActivity, shortUrl)
                    AppUtils.setInterstitialAds(this@MainActivity, interstitialAds)
                    AppUtils.setShowAdsBackFromList(this@MainActivity, showAdsBackFromList)
                    AppUtils.setShowNativeAdsSearch(this@MainActivity, showNativeAdsSearch)

                    // Captures whether the key was empty before the re-read on the next line
                    // replaces it.
                    val empty: Boolean = TextUtils.isEmpty(decipherKey)
                    decipherKey = remoteConfig?.getString("decipherkey_new")

                    AppUtils.logDebugMessage(TAG,
                            "Fetch Succeeded fcEnable " + fcEnable + ", fcVersion " + fcVersion
                    )

                    // With force update on remotely, the flag and version are stored only when not
                    // already set locally, and then checkForceUpdate decides whether to show
                    // dialog 103. Otherwise the soft check runs and the local flag is cleared.
                    if (fcEnable) {
                        if (!AppUtils.isForceUpdate(this@MainActivity)) { // just enabled it
                            AppUtils.setForceUpdate(this@MainActivity, true)
                            AppUtils.setRemoteVersion(this@MainActivity, fcVersion)
                            AppUtils.logDebugMessage(TAG, "force update is true, check to create dialog")
                        }
                        if(!forceUpdate) {
                            checkForceUpdate()
                        }
                    } else {
                        checkNormalUpdate()
                        AppUtils.setForceUpdate(this@MainActivity, false)
                        // The drawer is revealed only when this fetch turned the key from empty to
                        // non-empty. showDrawer still returns early unless the activity is
                        // resumed.
                        if (empty && !TextUtils.isEmpty(decipherKey)) {
                            showDrawer()
                        }
                    }
                } else {
                    AppUtils.logErrorMessage(TAG, "Fetch Failed")
                }
            }
        })
    }



    /**
     * Shared entry to the purchase flow from the nav_purchase item and from the positive buttons
     * of dialogs 150, 155 and 160. It starts the flow only after a successful billing setup and
     * with a network connection, and shows a toast in every other case.
     */
    private fun processBilling(){
        AppUtils.logErrorMessage(TAG,
            "processBilling, billing dialog shown, initiated")
        // billingClient is ready
        if (billingReady && AppUtils.isNetworkAvailable(this)) {
            billingManager?.initiatePurchaseFlow(skuDetails)
        } else {
            AppUtils.showToast(this, getString(R.string.please_wait_billing_client_not_ready))
        }
    }


    private fun showSetupProgress(loaderId: Int){
        // While the stored force-update flag is set, no section load starts, so the list is not
        // rebuilt under the update dialog.
        if(AppUtils.isForceUpdate(this)) {
            return
        }

        showProgressBarCallQuotes(R.string.progress_title_setup)
    }

    /**
     * Loads the section in selectedPosition (15 authors, else the default section) through a view
     * model kept per load type; its result reaches onLoadFinished.
     */
    private fun showProgressBarCallQuotes(title: Int) {
        showProgressBar(title)
        // Section 15 loads type 3; every other section loads the default version type.
        val type = if (selectedPosition == 15) 3 else AppUtils.getDefaultVersion()
        // The "type$type" key gives each load type its own view model in the activity's store,
        // separate from the default-keyed one from onCreate. For example, authors always use
        // "type3".
        viewModel = ViewModelProvider(this, MainViewModelFactory(application, type)).get("type$type", MainViewModel::class.java)
        // LiveData hands its current value to a newly added observer, so a view model that has
        // already loaded dispatches its last type to onLoadFinished again at once.
        viewModel.typeLiveData.observe(this, Observer<Int> {
            onLoadFinished(it)
        })
    }


    inner class SearchReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }


    /**
     * Posts the dialog 1.5 s later on the main thread. When it runs, it shows only if adsDisplayed
     * is still true and then clears it, so only one scheduled dialog appears per resume. Id
     * mapping: 102 rate, 110 share, 150 declined payment, 155 cancelled purchase, 160 remove ads.
     * Their buttons return through onPositiveClick with the same id.
     */
    private fun scheduleRatingDialog(dialogId: Int){
        Handler().postDelayed({
            try {
                if (adsDisplayed){
                    AppUtils.logDebugMessage(TAG, "launchRatingDialog show")
                    adsDisplayed = false
                    when(dialogId){
                        102 -> AppUtils.showMessageDialog(
                            supportFragmentManager, getString(R.string.rate),
                            getString(R.string.rate_app_message),
                            getString(R.string.yes), getString(R.string.no), dialogId)
                        110 -> AppUtils.showMessageDialog(supportFragmentManager, getString(R.string.share_title),
                            getString(R.string.share_button),
                            getString(R.string.yes), getString(R.string.no), dialogId)
                        150 -> AppUtils.showMessageDialog(
                            supportFragmentManager, getString(R.string.purchase_declined),
                            getString(R.string.card_declined),
                            getString(R.string.yes), getString(R.string.no), 150)
                        155 -> AppUtils.showMessageDialog(
                            supportFragmentManager, getString(R.string.purchase_cancel),
                            getString(R.string.purchase_cancel_try_again),
                            getString(R.string.yes), getString(R.string.no), 155)
                        160 -> AppUtils.showRemoveAdsDialog(this, supportFragmentManager)
                    }
                }
            } catch (e: Exception) {
                AppUtils.reportException(e, TAG, "launchRatingDialog")
                e.printStackTrace()
            }
        }, 1500)
    }



    /**
     * Dispatches on the type number the view model emits. 1 follows database setup, 2 shows
     * favorites, 3 shows the quote or author list, 5 shows recent quotes and 15 restarts the
     * screen. Any other value, such as 6 from onCreate, matches no branch. Exceptions, including
     * those from the !! reads of missing index maps or lists, are reported and otherwise ignored.
     */
    private fun onLoadFinished(loaderId: Int){
        val dbExist = AppUtils.isDbExist(this)
        try {
            when (loaderId) {
                1 -> {
                    if(dbExist){
                        // A purchase that arrived before the database existed is applied by
                        // restarting, so the new activity picks the ad-free layout.
                        if(purchasePending){
                            AppUtils.restartActivity(this)
                            return
                        }

                        showSetupProgress(AppUtils.getDefaultVersion())
                    }else{
                        AppUtils.logErrorMessage(TAG, "onLoadFinished LOADER_ID_DB_INIT "+dbExist)
                    }

                }
                2 -> {
                    // The favorites index column is shown only when AppUtils reports ads as
                    // disabled.
                    if(AppUtils.isAdsEnabled()){
                        indexViewLinear.visibility = View.GONE
                    }else {
                        indexViewLinear.visibility = View.VISIBLE

                        populateIndex(
                            viewModel.quotesLiveData.value?.favoriteIndex!!
                        )
                    }
                    showQuoteList(viewModel.quotesLiveData.value?.favorites)
                    hideProgressBar() // call after getting quote list
                }
                3 -> {
                    indexViewLinear.visibility = View.VISIBLE
                    populateIndex(
                        viewModel.quotesLiveData.value?.quoteIndex!!
                    )
                    showQuoteList(viewModel.quotesLiveData.value?.quotes)
                    hideProgressBar() // call after getting quote list
                }
                5 -> {
                    populateIndex(
                        viewModel.quotesLiveData.value?.recentIndex!!
                    )
                    hideProgressBar()
                    showQuoteList(viewModel.quotesLiveData.value?.recent)
                }
                15 -> {
                    AppUtils.logErrorMessage(TAG, "onLoadFinished restarting APP ")
                    // Finishes this instance and then starts a fresh MainActivity, so onCreate
                    // runs again with current preferences.
                    closeActivity()
                    startActivity(Intent(this, MainActivity::class.java))
                }
            }
        }catch (e:Exception){
            AppUtils.reportException(e, TAG, "onLoadFinished loader.id =$loaderId, navMode ")
        }
    }


    private fun setIndexVisibility(visibility: Int)  {
        indexScrollView.visibility = visibility
    }


    /**
     * Shows the drawer layout, but only while adsDisplayed is true, which holds between onResume
     * and onPause or until a scheduled dialog runs. It is called on every resume and after a fetch
     * that makes the key available. Any dialog tagged "dialog_fragment" is dismissed; the cast
     * assumes that fragment is an AlertDialogFragment.
     */
    fun showDrawer(){
        if(!adsDisplayed) return

        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawerLayout.visibility = View.VISIBLE
        if(receiverRegistered){
            receiverRegistered = false
            unregisterReceiver(receiver)
        }
        // Check whether the dialogFragment is already showing and dialogs has not been dismissed.
        val prev: Fragment? = supportFragmentManager.findFragmentByTag("dialog_fragment")
        if (prev != null) {
            (prev as AlertDialogFragment).dismiss()
            AppUtils.logDebugMessage(TAG, "Dechiper dismiss dialogFragment ")
        }
    }

    /**
     * when billing dialog is shown, on cancel , dont show
     */
    override fun onPurchaseCanceled(){
        // Dialog 155 offers a retry; its positive button calls processBilling.
        scheduleRatingDialog(155)
    }


    /**
     * Opens the quote pager for the selected list and the position of the clicked quote.
     */
    fun openQuote(position: Int) {
        // The title passed to the pager depends on the section. Section 5 uses the category name,
        // section 15 uses the author name, and any other section uses "Favorite".
        val title: String? = if (selectedPosition != null && selectedPosition == 5) {
            viewModel.quotesLiveData.value?.favorites?.get(position)?.category
        } else if (selectedPosition != null && selectedPosition == 15) {
            viewModel.quotesLiveData.value?.quotes?.get(position)?.author
        } else {
            "Favorite"
        }
        // Both !! operators throw when selectedPosition is null or the chosen entry has no
        // category or author. The request code 5 is also used by the favorites drawer item.
        val intent = QuoteViewPagerActivity.createIntent(this, selectedPosition!!, title!!)
        startActivityForResult(intent, 5)
        overridePendingTransition(R.anim.activity_on_from_right, R.anim.activity_off_to_left)
    }



    /**
     * Back is handled in priority order: an expanded search view collapses first, then an open
     * drawer closes, then a detail view (currentPosition 1) returns to the list, then a
     * non-default section returns to the default one. Only on the default list does exit dialog
     * 101 appear.
     */
    override fun onBackPressed() {
        if(searchView != null && searchView?.isIconified!!.not()) {
            searchView?.onActionViewCollapsed()
            AppUtils.hideKeyboard(this, currentFocus)
            return
        }

        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        }else if (currentPosition == 1) {
            recyclerView.visibility = View.VISIBLE

            currentPosition = 0
            // Section 10 is the favorites section opened from the drawer; it is the only one that
            // keeps the index hidden.
            if(selectedPosition == null ||selectedPosition != 10){
                setIndexVisibility(View.VISIBLE)
            }else {
                setIndexVisibility(View.GONE)
            }

            invalidateOptionsMenu()
            (applicationContext as MyApplication).showInterstitial()
        }else if(selectedPosition == null || selectedPosition != AppUtils.getDefaultPosition()) {
            // After resetting to the default position, the drawer check mark follows it: nav_home
            // for 5 or 20, and nav_authors for 15.
            selectedPosition = AppUtils.getDefaultPosition()
            if(selectedPosition == 5){
                findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.nav_home)
            }else if(selectedPosition == 20){
                findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.nav_home)
            }else if(selectedPosition == 15){
                findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.nav_authors)
            }

            showSetupProgress(AppUtils.getDefaultVersion())
            invalidateOptionsMenu()
            (applicationContext as MyApplication).showInterstitial()
        }else{
            AppUtils.showMessageDialog(supportFragmentManager, getString(R.string.exit),
                getString(R.string.exit_app_message),
                getString(R.string.yes), getString(R.string.no), 101)
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Type 1 asks the view model to create the database, after which onLoadFinished branch 1
        // starts the default load. Type 6 matches no branch in onLoadFinished.
        val initdb = if(AppUtils.isDbExist(this)) 6 else 1

        val factory = MainViewModelFactory(this.application, initdb)
        viewModel = ViewModelProvider(this, factory).get(MainViewModel::class.java)

        // The ad layout adds a banner into its container. The ad-free layout has no ad views, so
        // adView is only created here.
        if(AppUtils.shouldShowAds(this)) {
            setContentView(R.layout.activity_main_purchase)
            (applicationContext as MyApplication).refreshGoogleInterstitial()

            adView = AdView(this)
            val adContainer = findViewById<FrameLayout>(R.id.ad_view_container)
            adContainer.visibility = View.VISIBLE
            adContainer.addView(adView)
            AppUtils.loadBannerAd(this, adView, findViewById(R.id.spacer),
                getAdSize(adView!!))
        }else{
            setContentView(R.layout.activity_main)
        }

        billingManager = BillingManager(this, this)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Set before the first onResume calls showDrawer, so the drawer can appear on the first
        // launch.
        adsDisplayed = true

        selectedPosition = AppUtils.getDefaultPosition()

        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(this, drawerLayout, findViewById<Toolbar>(R.id.toolbar),
            R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()

        fetchRemoteConfig()

        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        val menuSize = findViewById<NavigationView>(R.id.nav_view).menu.size()
        AppUtils.logDebugMessage(TAG, "menu size "+menuSize)
        // Tints every menu item except the last: with 12 items, indices 0 to 10 are tinted.
        if(menuSize-2 >= 0){
            try {
                for(i in 0..menuSize-2){
                    AppUtils.tintMenuIcon(findViewById<NavigationView>(R.id.nav_view).menu.getItem(i), this)
                }
            }catch (e: Exception){
                AppUtils.reportException(e, TAG, "exception during coloring icons in oncreate")
            }
        }

        progressBar = findViewById(R.id.progressBar)
        indexViewLinear = findViewById(R.id.index_view_linear)
        indexScrollView = findViewById(R.id.index_scroll_view)
        // The views and the layout manager are bound before the observer is added because every
        // onLoadFinished branch writes to them.
        recyclerView = findViewById(R.id.recyclerView)
        linearLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = linearLayoutManager

        viewModel.typeLiveData.observe(this, Observer<Int> {
            onLoadFinished(it)
        })

        try {
            val textView: TextView = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById(R.id.drawer_title)
            // The drawer header shows the version name "3.1" and the number 12, the same number
            // the update checks use.
            textView.text = String.format(getString(R.string.app_name_version), "3.1", 12)
        }catch (e: Exception){
            AppUtils.logError(TAG, "error while setting version in drawer "+e.message, e)
        }
    }



    /**
     * The search menu is inflated only while the list is shown (currentPosition 0). Callers use
     * invalidateOptionsMenu to rebuild it when that state changes. Returning true keeps the menu
     * displayed even when it is empty.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if(this.currentPosition == 0) {
            try {
                menuInflater.inflate(R.menu.menu_search, menu)
                val actionView = menu.findItem(R.id.action_search).actionView
                searchView = actionView as SearchView
                searchView?.setQueryHint(getString(R.string.search_hint))

                searchView?.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
                    // For a non-empty query, the search view expands and queries the provider.
                    // Results are copied into a MatrixCursor so the provider cursor can be closed
                    // at once. The first result set creates the suggestions adapter, and later
                    // ones swap its cursor. It returns true only when there are matches, and false
                    // leaves default handling in place.
                    override fun onQueryTextChange(query: String): Boolean {
                        if (TextUtils.isEmpty(query).not()) {
                            if (searchView?.isIconified!!) {
                                searchView?.onActionViewExpanded()
                            }
                            val cursor: Cursor? = searchQuotes(query)
                            if (cursor != null && cursor.count > 0) {
                                cursor.moveToFirst()
                                if (searchView?.suggestionsAdapter == null) {
                                    val matrixCursor: MatrixCursor = AppUtils.toMatrixCursor(cursor)
                                    suggestionsAdapter = SearchResultsAdapter(this@MainActivity, matrixCursor, 0)
                                    searchView?.setSuggestionsAdapter(suggestionsAdapter)
                                } else {
                                    suggestionsAdapter?.changeCursor(AppUtils.toMatrixCursor(cursor))
                                }
                                cursor.close()

                                return true
                            }
                            cursor?.close()
                        }
                        return false
                    }

                    override fun onQueryTextSubmit(query: String): Boolean {
                        val cursor : Cursor? = searchQuotes(query)
                        // Submitting opens a quote directly only when exactly one quote matches.
                        // With zero or several matches, the cursor is closed and false is
                        // returned.
                        if(cursor != null && cursor.count == 1) { // press enter to navigate to a quote only if there is one quote
                            try {
                                cursor.moveToFirst()
                                val item: SearchItem = SearchItem(cursor)
                                cursor.close()
                                openSearchItem(item)
                                return true
                            } catch (e: Exception) {
                                e.printStackTrace()
                                AppUtils.logErrorMessage(TAG, e.message)
                                AppUtils.reportException(e, TAG, "Exception in onQueryTextSubmit "+cursor.count)
                                cursor.close()
                            }
                        }
                        cursor?.close()
                        return false
                    }
                })
            }catch (e: Exception){
                e.printStackTrace()
                AppUtils.reportException(e, TAG, "onCreateOptionsMenu")
            }
        }
        return true
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        // A long press on back toggles the drawer instead of leaving, and returning true consumes
        // the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
            } else {
                findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
            }
            return true
        }
        return super.onKeyLongPress(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        // Clearing these flags cancels pending delayed dialogs and the drawer reveal while the
        // activity is paused; onResume sets them again.
        isLoading = false
        adsDisplayed = false
    }


    override fun onResume() {
        super.onResume()
        isLoading = true
        // Set again here, as onPause cleared it, so dialogs scheduled after a pause still show.
        adsDisplayed = true
        checkForceUpdate()
        checkRatingDialog()

        (this.application as MyApplication).loadNativeAds()

        showDrawer()


        if(selectedPosition != null && selectedPosition == 5){
            findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.nav_home)
        }else if(selectedPosition != null && selectedPosition == 15) {
            findViewById<NavigationView>(R.id.nav_view).setCheckedItem(R.id.nav_authors)
        }
    }


    private fun searchQuotes(searchText: String) : Cursor? {
        var cursor: Cursor? = null
        try {
            // The search text is added as a path segment, so Uri.Builder encodes it; "a b" becomes
            // "a%20b". The provider reads it from the path.
            val searchUri: Uri = QuoteContentProvider.CONTENT_URI.buildUpon()
                .appendPath("search")
                .appendPath(searchText)
                .build()

            val projection = arrayOf(
                "quotes.id",
                "quotes.quote"
            )

            // The returned cursor, or null after an exception, must be closed by the caller; both
            // search listeners do so.
            cursor = contentResolver.query(searchUri, projection, null, null, null)
        }catch (e: Exception){
            AppUtils.logError(TAG, e.message, e)
            AppUtils.reportException(e, TAG, "Exception getCursor during populate search Adapter")
        }
        return cursor
    }


    override fun onBillingClientSetupFinished() {
        AppUtils.logErrorMessage(TAG, "onBillingClientSetupFinished")
        // Response code 0 is the billing library's OK code. Only then is the "remove_ads" in-app
        // product queried, and its details arrive in onSkuDetailsLoaded.
        if (billingManager?.getBillingClientResponseCode() == 0) { // only initialize this when setup process is OK
            billingReady = true
            val skuList: MutableList<String> = ArrayList()
            skuList.add("remove_ads")
            billingManager?.querySkuDetailsAsync("inapp", skuList)
        }
    }


    /**
     * Maps dialog ids back to actions. 101 exits, 102 counts a rating and opens the store, 110
     * shares, and 150, 155 and 160 start billing. The update dialogs 103 and 114 clear
     * forceUpdate, open the rating page and finish.
     */
    override fun onPositiveClick(dialogId: Int) {
        when (dialogId){
            101 -> closeActivity()
            102 -> {
                if(AppUtils.isNetworkAvailable(this)){
                    AppUtils.incrementRatingYes(AppUtils.getPreferences(this))
                    AppUtils.rateApp(applicationContext)
                }else {
                    AppUtils.showNetworkError(this)
                }
            }
            110 -> AppUtils.shareApp(this)
            150, 155, 160 -> processBilling()
            114 -> {
                forceUpdate = false
                AppUtils.rateApp(applicationContext)
                closeActivity()
            }
            103 -> {
                forceUpdate = false
                AppUtils.rateApp(applicationContext)
                closeActivity()
            }
        }
    }


    override fun onPreOwnedItem() {
        // Runs only while ads are still shown. It marks the user premium and restarts, so onCreate
        // chooses the ad-free layout.
        if(AppUtils.shouldShowAds(this)){
            AppUtils.logErrorMessage(TAG, "::onPreOwnedItem "); // not a premium user
            AppUtils.setPremiumUser(this, true)
            AppUtils.setNotConfig(this, true)
            AppUtils.showToast(this, getString(R.string.restoring_purchase))
            AppUtils.restartActivity(this)
        }
    }

    /**
     * Builds a fresh adapter for every load. The !! operators throw on a null list or section, and
     * onLoadFinished's try catches that. The list state is reset to currentPosition 0, and the
     * menu is rebuilt so search reappears.
     */
    private fun showQuoteList(list : List<QuoteHolder>?) {
        val startTime = System.currentTimeMillis()
        val adapter = QuotesAdapter(list!!, this, selectedPosition!!, fontPrimary)
        AppUtils.logDebugMessage(TAG, "time taken for recycler view " + (System.currentTimeMillis() - startTime))

        recyclerView.adapter = adapter
        recyclerView.visibility = View.VISIBLE
        currentPosition = 0
        setIndexVisibility(View.VISIBLE)
        invalidateOptionsMenu()
    }



    /**
     * Collapses the search view and hides the keyboard before opening SearchActivity with request
     * code 1, so the search is closed when the user comes back.
     */
    fun openSearchItem(item: SearchItem){
        val startTime = System.currentTimeMillis()
        AppUtils.logDebugMessage(TAG, "start time "+startTime)

        if (!searchView!!.isIconified) {
            searchView!!.setIconified(true)
        }

        searchView?.onActionViewCollapsed()
        AppUtils.hideKeyboard(this, currentFocus)
        startActivityForResult(SearchActivity.newIntent(this,
            item), 1)
        overridePendingTransition(R.anim.activity_on_from_right, R.anim.activity_off_to_left)
    }

    override fun onNegativeClick(dialogId: Int) {
        // Only dialog 120 acts on its negative button; every other id simply closes the dialog.
        if (dialogId == 120) {
            closeActivity()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.nav_favorite -> {
                // Without a database, favorites cannot open, so a setup load starts instead.
                if(AppUtils.isDbExist(this)){
                    startActivityForResult(QuoteViewPagerActivity.createIntent(this,
                            10, getString(R.string.favorite)), 5)
                    overridePendingTransition(R.anim.activity_on_from_right, R.anim.activity_off_to_left)
                }else {
                    showSetupProgress(1)
                }
            }
            R.id.nav_home -> {
                // Home and authors reload only when the section actually changes, so choosing the
                // current section does nothing.
                if(selectedPosition == null || selectedPosition != AppUtils.getDefaultPosition()) {
                    selectedPosition = AppUtils.getDefaultPosition()
                    showSetupProgress(AppUtils.getDefaultVersion())
                }
            }
            R.id.nav_authors -> {
                if(selectedPosition == null || selectedPosition != 15) {
                    selectedPosition = 15
                    showSetupProgress(3)
                }
            }
            R.id.nav_rate -> {
                if(AppUtils.isNetworkAvailable(this)){
                    AppUtils.incrementRatingYes(AppUtils.getPreferences(this))
                    AppUtils.rateApp(applicationContext)
                }else{
                    AppUtils.showNetworkError(this)
                }
            }
            R.id.nav_share -> {
                AppUtils.shareApp(this)
            }
            R.id.nav_sendfeedback -> {
                AppUtils.sendFeedbackEmail(this)
            }
            R.id.nav_more_apps -> {
                AppUtils.openDeveloperPage(this)
            }
            R.id.nav_privacy_policy -> {
                AppUtils.openUrl(this, AppUtils.getPrivacyPolicyUrl())
            }
            R.id.nav_consume -> {
                AppUtils.logErrorMessage(TAG, "consume")
                // Consumes the purchase stored by handlePurchase; the result arrives in
                // onConsumeFinished.
                billingManager?.consumeAsync(purchase?.c())
            }
            R.id.nav_purchase -> {
                processBilling()
            }
            R.id.nav_exit -> {
                AppUtils.showMessageDialog(supportFragmentManager, getString(R.string.exit),
                    getString(R.string.exit_app_message), getString(R.string.yes),
                    getString(R.string.no), 101)
            }
        }
        // The drawer closes after any item. Returning true marks the item as handled.
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }


    override fun onSkuDetailsLoaded(details: SkuDetails?){
        // Stored for processBilling, which passes it to initiatePurchaseFlow.
        skuDetails = details
        (application as MyApplication).updateSkuDetails(details?.a())
    }

    override fun onConsumeFinished(s: String?, responseCode: Int) {
        AppUtils.logErrorMessage(TAG, "onConsumeResponse " + responseCode + ", consume success ")
        // Only a user currently without ads is reverted: premium flags are cleared and the restart
        // brings back the ad layout.
        if (AppUtils.shouldShowAds(this).not()) {
            // remove premium to false
            AppUtils.setPremiumUser(this, false)
            AppUtils.setNotConfig(this, false)
            AppUtils.restartActivity(this)
        }
    }

    override fun onPurchasesUpdated(purchases: List<Purchase>?){
        AppUtils.logErrorMessage(TAG, "onPurchasesUpdated purchases = " + (purchases?.size ?: "null"))
        // A null or empty list returns at once, without changing any premium flags.
        if(purchases.isNullOrEmpty()){
            AppUtils.logErrorMessage(TAG, "no purchases, remove premium features??")
            return // null or empty
        }

        for (purchase in purchases) {
            // The first purchase whose e() equals "remove_ads" decides the outcome. If f() is true
            // it goes straight to handlePurchase; otherwise it is sent for acknowledgement. Any
            // later purchases are ignored.
            if("remove_ads" == purchase.e()) { // just check for same as sku
                if(purchase.f()){ // already acknowledged
                    handlePurchase(purchase)
                }else {
                    billingManager?.acknowledgePurchase(purchase)
                }
                return // only this product id is relevant
            }
        }
    }

    override fun onPurchaseError(responseCode: Int){
        // Dialog 150 offers a retry; its positive button calls processBilling.
        scheduleRatingDialog(150)
    }

    override fun handlePurchase(purchase: Purchase?){
        this.purchase = purchase
        AppUtils.logErrorMessage(TAG, "::handlePurchase "+AppUtils.shouldShowAds(this))
        // Acts only on a user who still sees ads, so repeated calls after the restart do not write
        // again or restart again.
        if(AppUtils.shouldShowAds(this)) { // not a premium user
            AppUtils.setPremiumUser(this, true)
            AppUtils.setNotConfig(this, true)
            try {
                val mDatabase: DatabaseReference? = FirebaseDatabase.getInstance().reference
                if(mDatabase != null) {
                    // Realtime Database keys cannot contain '.', so dots are replaced: "a.b"
                    // becomes "a_b".
                    val key: String? = purchase?.a()?.replace(".", "_")
                    if (key != null) {
                        mDatabase.child("www_user_payments").child(key)
                            .setValue(purchase?.b())
                    }
                }
            }catch (e :Throwable){
                AppUtils.logErrorMessage(TAG, "handlePurchase "+e.message)
            }

            if(AppUtils.isDbExist(this)) {
                AppUtils.showToast(this, getString(R.string.applying_purchase))
                AppUtils.restartActivity(this)
            }else{
                // Without a database the restart is deferred; onLoadFinished type 1 restarts once
                // setup finishes.
                purchasePending = true
            }
        }
    }


    /**
     * Replaces the index column with one TextView per map entry, in the map's iteration order. The
     * text size comes from a dimension resource already in pixels, hence COMPLEX_UNIT_PX.
     */
    private fun populateIndex(map: Map<String, Int>) {
        if (indexViewLinear == null) return
        val indexView = indexViewLinear
        indexView.removeAllViews()
        val textSize = resources.getDimension(R.dimen.text_size_index)
        for (entry in map.entries.iterator()) {
            val key = entry.key
            val position = entry.value
            val text = TextView(this)
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            text.text = key
            text.typeface = fontPrimary
            text.gravity = Gravity.CENTER
            // scrolls the list to the first quote of this index entry
            text.setOnClickListener {
                // The offset places the target item 40 px below the top; for an entry mapped to
                // 120, item 120 is scrolled to 40 px from the top.
                linearLayoutManager.scrollToPositionWithOffset(position, 40)
            }
            indexView.addView(text)
        }
    }

    companion object {

        val TAG: String = "MainActivity"

    }
}
