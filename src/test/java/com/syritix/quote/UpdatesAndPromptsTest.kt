/*
 * Checks what MainActivity does at start with remote config and launch counts. It copies config
 * flags and the short link into AppUtils and handles forced and optional updates. After a delay it
 * shows a rating, sharing or remove-ads prompt chosen by launch number. Tests publish config
 * values before launching and set the stored launch count so the start counts as a chosen launch.
 * Prompts appear about 1500 ms after the start, so tests run the clock before reading the dialog.
 */
package com.syritix.quote

import android.view.View
import android.widget.TextView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.syritix.lovequotes.R
import com.syritix.quote.alert.AlertDialogFragment
import com.syritix.quote.alert.AppUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class UpdatesAndPromptsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = "market://details?id=com.syritix.lovequotes"

    @After
    fun resetConsole() {
        // Publishes an empty config and activates it so the next test starts from defaults.
        FirebaseRemoteConfig.publish(emptyMap())
        FirebaseRemoteConfig.getInstance().run { fetch(0); activate() }
    }

    private fun AlertDialogFragment.id() = requireArguments().getInt("id")

    private fun visibility(d: AlertDialogFragment, id: Int) = d.requireView().findViewById<View>(id).visibility

    /** Starts MainActivity as launch number [n] of the app. */
    private fun launch(n: Int): ActivityController<MainActivity> {
        // Stored as n - 1 because the start itself adds one launch.
        AppUtils.getPreferences(app).edit().putInt("launches", n - 1).apply()
        return startMain()
    }

    /** The id of the prompt shown once the delay after launch [n] has passed. */
    private fun promptAt(n: Int): Int? {
        val a = launch(n).get()
        idleFor(1500)
        return a.shownDialogId()
    }

    @Test
    fun startFetchesRemoteConfigAndAForcedUpdateSendsToTheStoreAndCloses() {
        // The stored version 12 is below the published 13 and the force flag is on, so the update
        // is forced.
        AppUtils.setVersion(app, 12)
        FirebaseRemoteConfig.publish(mapOf("interstitial_ads" to false, "show_ads_back_from_list" to false,
            "show_native_ads_search" to false, "show_google_ads_first" to false, "short_url" to "https://q.example/s",
            "fcupdate" to true, "fcupdate_version" to 13))
        val a = launch(1).get()
        assertEquals(listOf(false, false, false, false), listOf(AppUtils.isInterstitialAds(a),
            AppUtils.isShowAdsBackFromList(a), AppUtils.isShowNativeAdsSearch(a), AppUtils.isShowGoogleAdsFirst(a)))
        assertEquals("https://q.example/s", AppUtils.getShortUrl(a))
        val d = a.shownDialog()!!
        assertEquals(103, d.id())
        // The forced dialog, 103, can't be dismissed and hides the button row in favour of a
        // single OK, which opens the store and finishes.
        assertFalse(d.isCancelable)
        assertEquals(View.GONE, visibility(d, R.id.alert_button_holder))
        d.requireView().findViewById<TextView>(R.id.positive).apply { assertEquals("OK", text.toString()) }.performClick()
        assertEquals(store, shadowOf(app).nextStartedActivity.dataString)
        assertTrue(a.isFinishing)
    }

    @Test
    fun firstRunRecordsTheBuildSilentlyAndTheNextLaunchOffersTheNewerVersion() {
        FirebaseRemoteConfig.publish(mapOf("fcupdate_version" to 13))
        val first = launch(1).get()
        // The first run stores the build's version, 12, and shows nothing; the next launch offers
        // 13 in dialog 114 with its button row.
        assertEquals(12, AppUtils.getVersion(first))
        assertNull(first.shownDialog())
        val d = launch(2).get().shownDialog()!!
        assertEquals(114, d.id())
        assertEquals(View.VISIBLE, visibility(d, R.id.alert_button_holder))
    }

    @Test
    fun aForceFlagForNoNewerVersionIsClearedWithoutADialog() {
        AppUtils.setVersion(app, 12)
        FirebaseRemoteConfig.publish(mapOf("fcupdate" to true, "fcupdate_version" to 12))
        val a = launch(1).get()
        // With no newer version the force flag is reset and no dialog appears.
        assertFalse(AppUtils.isForceUpdate(a))
        assertNull(a.shownDialog())
    }

    @Test
    fun thirdLaunchAsksForARatingAfterTheDelayAndYesOpensTheStore() {
        val a = launch(3).get()
        // At 1400 ms there is no dialog yet; it appears by 1500.
        idleFor(1400)
        assertNull(a.shownDialog())
        idleFor(100)
        val d = a.shownDialog()!!
        assertEquals(102, d.id())
        assertFalse(d.isCancelable)
        d.requireView().findViewById<View>(R.id.positiveButton).performClick()
        // Yes adds one to the rating count and opens the store.
        assertEquals(1, AppUtils.getRatingYes(AppUtils.getPreferences(a)))
        assertEquals(store, shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun sixthLaunchOffersSharingAndFourthRemovingAdsAtTheStorePrice() {
        // Launch 6 shows dialog 110; launch 4 shows dialog 160, whose body ends with the store
        // price.
        assertEquals(110, promptAt(6))
        val a = launch(4).get()
        idleFor(1500)
        val d = a.shownDialog()!!
        assertEquals(160, d.id())
        assertTrue(d.requireView().findViewById<TextView>(R.id.alert_body).text.endsWith("US\$0.99"))
    }

    @Test
    fun noPromptOnSecondLaunchAfterTwoYesAnswersForPremiumUsersOrWhenPausedWithinTheDelay() {
        val prefs = AppUtils.getPreferences(app)
        assertNull(promptAt(2))
        // Two yes answers suppress launch 3's rating prompt, a premium user gets none on launch 4,
        // and pausing before the delay ends leaves no prompt.
        repeat(2) { AppUtils.incrementRatingYes(prefs) }
        assertNull(promptAt(3))
        AppUtils.setPremiumUser(app, true)
        assertNull(promptAt(4))
        AppUtils.setPremiumUser(app, false)
        val c = launch(4).pause()
        idleFor(1500)
        assertNull(c.get().shownDialog())
    }
}
