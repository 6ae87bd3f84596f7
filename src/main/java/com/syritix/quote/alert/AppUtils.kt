/*
 * Gathers app-wide helpers in one stateless object: typed getters and setters over a single
 * private SharedPreferences file, logging wrappers, toasts and dialogs, launchers for other apps,
 * banner ad loading and database access. Every setting goes through getPreferences, so all keys
 * share the file named by PREFS, and each write is applied asynchronously with apply. Intent
 * launches from activities pass through start, which turns a missing handler into a log line and a
 * toast instead of a crash. Database calls reach the one DbHelper kept per application.
 */
package com.syritix.quote.alert

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.syritix.lovequotes.R
import com.syritix.quote.MyApplication
import com.syritix.quote.db.DbHelper

/**
 * Shared helpers: settings, logging, dialogs, outside intents, banner ads and the database.
 */
object AppUtils {

    /**
     * Name of the one preferences file that every setting here reads and writes; renaming it would
     * leave values saved earlier behind in the old file.
     */
    private const val PREFS = "quote_settings"
    /**
     * Store page prefix; callers append the package name, so the link always points at the running
     * app's own listing.
     */
    private const val STORE_URL = "https://play.google.com/store/apps/details?id="
    private const val DEVELOPER_URL = "https://play.google.com/store/apps/developer?id=Example+Developer"
    private const val PRIVACY_URL = "https://example.com/privacy-policy"
    private const val FEEDBACK_EMAIL = "feedback@example.com"

    // settings

    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Reads a boolean setting, returning def when the key has never been written.
     */
    private fun flag(context: Context, key: String, def: Boolean) = getPreferences(context).getBoolean(key, def)

    private fun putFlag(context: Context, key: String, value: Boolean) =
        getPreferences(context).edit().putBoolean(key, value).apply()

    /**
     * Reads, adds one and writes back, so the first call on an empty key stores and returns 1.
     * Because apply updates the in-memory preferences at once, later reads see the new value
     * before it reaches disk.
     */
    private fun increment(prefs: SharedPreferences, key: String): Int {
        val count = prefs.getInt(key, 0) + 1
        prefs.edit().putInt(key, count).apply()
        return count
    }

    /**
     * DbHelper.open sets this to true once the database has opened for writing; it stays false
     * until then.
     */
    fun isDbExist(context: Context) = flag(context, "db_exist", false)

    fun setDbExist(context: Context, exist: Boolean) = putFlag(context, "db_exist", exist)

    fun getVersion(context: Context): Int = getPreferences(context).getInt("version", 0)

    fun setVersion(context: Context, version: Int) = getPreferences(context).edit().putInt("version", version).apply()

    fun isForceUpdate(context: Context) = flag(context, "force_update", false)

    fun setForceUpdate(context: Context, forceUpdate: Boolean) = putFlag(context, "force_update", forceUpdate)

    /**
     * Stored as a Long but narrowed with toInt, so only the low 32 bits come back; a missing value
     * gives 0.
     */
    fun getRemoteVersion(context: Context): Int = getPreferences(context).getLong("remote_version", 0L).toInt()

    fun setRemoteVersion(context: Context, version: Long) =
        getPreferences(context).edit().putLong("remote_version", version).apply()

    /**
     * A missing key gives an empty string, so shareQuote can append the result without checking
     * it.
     */
    fun getShortUrl(context: Context): String = getPreferences(context).getString("short_url", null) ?: ""

    /**
     * A null url makes putString remove the key, after which getShortUrl returns "".
     */
    fun saveShortUrl(context: Context, url: String?) = getPreferences(context).edit().putString("short_url", url).apply()

    /**
     * The ad flags from here on default to true, so each kind of ad shows until a setter turns it
     * off.
     */
    fun isInterstitialAds(context: Context) = flag(context, "interstitial_ads", true)

    fun setInterstitialAds(context: Context, value: Boolean) = putFlag(context, "interstitial_ads", value)

    fun isShowAdsBackFromList(context: Context) = flag(context, "show_ads_back_from_list", true)

    fun setShowAdsBackFromList(context: Context, value: Boolean) = putFlag(context, "show_ads_back_from_list", value)

    fun isShowNativeAdsSearch(context: Context) = flag(context, "show_native_ads_search", true)

    fun setShowNativeAdsSearch(context: Context, value: Boolean) = putFlag(context, "show_native_ads_search", value)

    fun isShowGoogleAdsFirst(context: Context) = flag(context, "show_google_ads_first", true)

    fun setShowGoogleAdsFirst(context: Context, value: Boolean) = putFlag(context, "show_google_ads_first", value)

    /**
     * Writes the key that shouldShowAds reads; true turns ads off there.
     */
    fun setPremiumUser(context: Context, premium: Boolean) = putFlag(context, "premium_user", premium)

    fun setNotConfig(context: Context, notConfig: Boolean) = putFlag(context, "not_config", notConfig)

    /** Ads show until the user is premium. */
    fun shouldShowAds(context: Context) = !flag(context, "premium_user", false)

    /**
     * Bumps the "launches" counter in the given preferences and returns the new total.
     */
    fun incrementLaunches(prefs: SharedPreferences): Int = increment(prefs, "launches")

    /**
     * Reads the count without changing it; the result is 0 when the counter was never incremented.
     */
    fun getRatingYes(prefs: SharedPreferences): Int = prefs.getInt("rating_yes", 0)

    fun incrementRatingYes(prefs: SharedPreferences): Int = increment(prefs, "rating_yes")

    // constants: categories (section 5, load type 2) is the default section

    fun getDefaultPosition(): Int = 5

    fun getDefaultVersion(): Int = 2

    /** Shows the author line on the pager and search screens. */
    fun isTestMode(): Boolean = true

    /** Hides the categories index when true. */
    fun isAdsEnabled(): Boolean = false

    fun getPrivacyPolicyUrl(): String = PRIVACY_URL

    // logging

    fun logDebugMessage(tag: String, msg: String?) {
        // Calling toString on msg turns a null message into the text "null" instead of failing.
        Log.d(tag, msg.toString())
    }

    fun logErrorMessage(tag: String, msg: String?) {
        Log.e(tag, msg.toString())
    }

    /**
     * Logs at error level with the stack trace; logException logs the same content at warning
     * level.
     */
    fun logError(tag: String, msg: String?, e: Throwable) {
        Log.e(tag, msg.toString(), e)
    }

    fun logException(tag: String, msg: String?, e: Throwable) {
        Log.w(tag, msg.toString(), e)
    }

    fun logExceptionWithMessage(tag: String, msg: String?, e: Throwable) {
        // Joins the message and the exception text with ": "; a null on either side shows as
        // "null".
        Log.e(tag, msg + ": " + e.message, e)
    }

    /**
     * The breadcrumb is logged before the exception is recorded, so it appears with that report.
     */
    fun reportException(e: Throwable, tag: String, message: String) {
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.log("$tag: $message")
        crashlytics.recordException(e)
    }

    // UI

    fun showToast(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows the dialog under the tag "dialog_fragment", which the tests use to find it; id is
     * passed to newInstance along with the four texts.
     */
    fun showMessageDialog(fragmentManager: FragmentManager, title: String, body: String, positive: String,
                          negative: String, id: Int) {
        AlertDialogFragment.newInstance(title, body, positive, negative, id).show(fragmentManager, "dialog_fragment")
    }

    fun showRemoveAdsDialog(activity: Activity, fragmentManager: FragmentManager) {
        // skuPrice may not be loaded yet; in that case the body is formatted with an empty price
        // instead of failing.
        val price = (activity.application as MyApplication).skuPrice ?: ""
        showMessageDialog(fragmentManager, activity.getString(R.string.remove_ads_title),
            activity.getString(R.string.remove_ads_body, price),
            activity.getString(R.string.yes), activity.getString(R.string.no), 160)
    }

    fun showNetworkError(context: Context) {
        showToast(context, context.getString(R.string.network_error))
    }

    fun hideKeyboard(activity: Activity, view: View?) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // When no view is given, the window's decor view supplies the token, which still hides the
        // keyboard for that window.
        imm.hideSoftInputFromWindow((view ?: activity.window.decorView).windowToken, 0)
    }

    /** Tints the item's icon, if any, with the theme's accent colour. */
    fun tintMenuIcon(menuItem: MenuItem, context: Context) {
        // Items without an icon are left unchanged.
        val icon = menuItem.icon ?: return
        val value = TypedValue()
        // The icon is tinted only when the theme defines colorAccent; otherwise it keeps its
        // colour.
        if (context.theme.resolveAttribute(android.R.attr.colorAccent, value, true)) {
            // mutate gives this drawable its own state, so the tint does not spread to other uses
            // of the same icon.
            icon.mutate().setTint(value.data)
        }
    }

    fun restartActivity(activity: Activity) {
        // Targets the activity's own class, so the same screen starts fresh; finish runs first and
        // the new instance is started from the finishing one.
        val intent = Intent(activity, activity.javaClass)
        activity.finish()
        activity.startActivity(intent)
    }

    // outside intents

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the result is null and so false; a network that exists but is not
        // connected also gives false.
        return manager.activeNetworkInfo?.isConnected == true
    }

    /**
     * Only ActivityNotFoundException is caught; it produces a log line and the no_app_found toast,
     * and any other exception propagates.
     */
    private fun start(context: Context, intent: Intent) {
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            logErrorMessage("AppUtils", e.message)
            showToast(context, context.getString(R.string.no_app_found))
        }
    }

    private fun viewIntent(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    /** Called with the application context, hence a new task. */
    fun rateApp(context: Context) {
        // The market scheme opens the store app directly; if no app handles it, the web page for
        // the same id is tried through start, which shows a toast if that fails too.
        val id = context.packageName
        try {
            context.startActivity(viewIntent("market://details?id=$id").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            start(context, viewIntent(STORE_URL + id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private fun shareText(activity: Activity, text: String) {
        // The subject is the app name and the body is the given text; the chooser asks the user to
        // pick a target each time.
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name))
            .putExtra(Intent.EXTRA_TEXT, text)
        start(activity, Intent.createChooser(intent, activity.getString(R.string.share_via)))
    }

    fun shareApp(activity: Activity) {
        // share_app_text is filled with the app name and the store link for this package.
        shareText(activity, activity.getString(R.string.share_app_text, activity.getString(R.string.app_name),
            STORE_URL + activity.packageName))
    }

    fun sendFeedbackEmail(activity: Activity) {
        // The mailto intent sets only a subject; the user writes the body.
        start(activity, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$FEEDBACK_EMAIL"))
            .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name)))
    }

    fun openDeveloperPage(activity: Activity) {
        start(activity, viewIntent(DEVELOPER_URL))
    }

    fun openUrl(activity: Activity, url: String) {
        start(activity, viewIntent(url))
    }

    /** The same text the copy action builds. */
    fun shareQuote(activity: Activity, quote: QuoteHolder?) {
        // The short URL, or "" when none is saved, is appended straight after the formatted share
        // text, with no separator added here.
        shareText(activity, activity.getString(R.string.share_quote, formatQuote(quote)) + getShortUrl(activity))
    }

    /**
     * A null holder and a null quote text both give "".
     */
    fun formatQuote(quote: QuoteHolder?): String = quote?.quote ?: ""

    // ads

    /** Sizes and loads the banner; the spacer shows once it has loaded. */
    fun loadBannerAd(activity: Activity, adView: AdView?, spacer: View?, adSize: AdSize) {
        // With no banner view there is nothing to load.
        if (adView == null) return
        adView.setAdSize(adSize)
        // Size and unit id are set before loadAd, because the ad view needs both before it makes a
        // request.
        adView.setAdUnitId(activity.getString(R.string.banner_ad_unit_id))
        adView.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                if (spacer == null) return
                // The spacer reserves the banner's height in pixels only after a successful load;
                // if the load fails, the spacer keeps the size and visibility its layout gave it.
                spacer.layoutParams.height = adSize.getHeightInPixels(activity)
                spacer.visibility = View.VISIBLE
                spacer.requestLayout()
            }
        })
        adView.loadAd(AdRequest.Builder().build())
    }

    // database

    fun getDatabase(context: Context): DbHelper = DbHelper.getInstance(context)

    /** Copies every row (from the first, whatever the position) as "_id", "quote". */
    fun toMatrixCursor(cursor: Cursor): MatrixCursor {
        // Uses the columns "_id" and "quote"; cursor adapters require a column named "_id".
        val matrixCursor = MatrixCursor(arrayOf("_id", "quote"))
        // moveToFirst rewinds the source, so rows already passed are copied too, and an empty
        // cursor gives an empty result. The source cursor is left after its last row and is not
        // closed here.
        if (cursor.moveToFirst()) {
            do {
                // Reads column 0 as a long and column 1 as a string by position, so the source
                // query must select the id first and the text second.
                matrixCursor.addRow(arrayOf<Any?>(cursor.getLong(0), cursor.getString(1)))
            } while (cursor.moveToNext())
        }
        return matrixCursor
    }
}
