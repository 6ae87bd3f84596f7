/*
 * Drives purchases through MainActivity's drawer with a test purchase set on the billing client.
 * Each test then checks the ads flag, the payment record in the Firebase database and the restart
 * of MainActivity.
 */
package com.syritix.quote

import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.firebase.database.FirebaseDatabase
import com.syritix.lovequotes.R
import com.syritix.quote.alert.AppUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private val json = """{"orderId":"GPA.12.34","purchaseToken":"t1","productId":"remove_ads"}"""

    /**
     * Clears the test purchase and the database root after each test, so no state carries into the
     * next one.
     */
    @After
    fun resetStore() {
        BillingClient.testPurchase = null
        FirebaseDatabase.getInstance().reference.setValue(null)
    }

    /**
     * The record is keyed by the order id with its dots turned into underscores, so "GPA.12.34"
     * becomes "GPA_12_34".
     */
    private fun payment() = FirebaseDatabase.getInstance().reference.child("www_user_payments").child("GPA_12_34").value

    private fun restarted(a: MainActivity) =
        a.isFinishing && shadowOf(a).nextStartedActivity?.component?.className == MainActivity::class.java.name

    private fun MainActivity.drawer(item: Int) {
        onNavigationItemSelected(RoboMenuItem(item))
        idleFor(1500)
    }

    @Test
    fun drawerPurchaseCancelledOffersRetryPaidMakesPremiumRecordsAndRestartsAndConsumeUndoesIt() {
        val c = startMain()
        val a = c.get()
        a.onNavigationItemSelected(RoboMenuItem(R.id.nav_purchase))
        c.pause().resume() // the store's screen covers the app while the user cancels
        idleFor(1500)
        // With no test purchase set, the attempt ends as cancelled and dialog 155 is expected.
        assertEquals(155, a.shownDialogId())
        BillingClient.testPurchase = Purchase(json)
        // Now the purchase succeeds: ads turn off, the raw JSON is stored as the payment, and the
        // app restarts.
        a.drawer(R.id.nav_purchase)
        assertFalse(AppUtils.shouldShowAds(a))
        assertEquals(json, payment())
        assertTrue(restarted(a))
        // The consume item turns ads back on.
        a.drawer(R.id.nav_consume)
        assertTrue(AppUtils.shouldShowAds(a))
    }

    @Test
    fun anOwnedPurchaseIsRestoredAtConnection() {
        // The purchase is set before launch, so it is found when the client connects, without any
        // drawer action.
        BillingClient.testPurchase = Purchase(json)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { a.isFinishing }
        assertFalse(AppUtils.shouldShowAds(a))
        assertEquals(json, payment())
        assertTrue(restarted(a))
    }

    @Test
    fun aRefusedAcknowledgementIsDeclinedAndAnAlreadyOwnedItemIsRestored() {
        val a = startMain().get()
        BillingClient.testPurchase = Purchase(json)
        a.onNavigationItemSelected(RoboMenuItem(R.id.nav_purchase))
        shadowOf(Looper.getMainLooper()).runOneTask() // the store grants the purchase...
        BillingClient.testPurchase = null // ...but has dropped it by the acknowledgement
        idleFor(1500)
        // The failed acknowledgement leaves ads on and shows dialog 150.
        assertEquals(150, a.shownDialogId())
        assertTrue(AppUtils.shouldShowAds(a))
        // A copy already marked acknowledged is then restored: ads turn off, the
        // restoring_purchase toast appears and the app restarts.
        BillingClient.testPurchase = Purchase(json.replace("}", ""","acknowledged":true}"""))
        a.drawer(R.id.nav_purchase)
        assertFalse(AppUtils.shouldShowAds(a))
        assertEquals(a.getString(R.string.restoring_purchase), ShadowToast.getTextOfLatestToast())
        assertTrue(restarted(a))
    }
}
