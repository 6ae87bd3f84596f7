/*
 * Connects a billing client to one listener: the constructor builds the client with a
 * purchase-result callback and starts the connection, and every later call returns its result
 * through the listener. Once the connection succeeds, purchases the store already holds go through
 * onPurchasesUpdated, the same path a new purchase takes.
 */
package com.syritix.quote.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

/**
 * Connects to the billing client at construction and reports every result to the listener on the
 * main thread.
 */
class BillingManager(activity: Activity, private val listener: BillingUpdatesListener) {

    interface BillingUpdatesListener {
        fun onBillingClientSetupFinished()
        fun onSkuDetailsLoaded(details: SkuDetails?)
        fun onConsumeFinished(s: String?, responseCode: Int)
        fun onPurchasesUpdated(purchases: List<Purchase>?)
        fun onPurchaseError(responseCode: Int)
        fun handlePurchase(purchase: Purchase?)
        fun onPreOwnedItem()
        fun onPurchaseCanceled()
    }

    /**
     * Stays at -1 until the connection callback stores its code.
     */
    private var responseCode = -1
    private val client = BillingClient(activity) { code, purchases ->
        when (code) {
            BillingClient.OK -> listener.onPurchasesUpdated(purchases)
            BillingClient.USER_CANCELED -> listener.onPurchaseCanceled()
            BillingClient.ITEM_ALREADY_OWNED -> listener.onPreOwnedItem()
            else -> listener.onPurchaseError(code)
        }
    }

    init {
        client.startConnection { code ->
            responseCode = code
            // The listener hears that setup finished before any restored purchases arrive.
            // Purchases are queried only after an OK connection, and an empty result sends
            // nothing.
            listener.onBillingClientSetupFinished()
            // An owned item is restored the same way as a new purchase.
            if (code == BillingClient.OK) client.queryPurchases { if (it.isNotEmpty()) listener.onPurchasesUpdated(it) }
        }
    }

    fun getBillingClientResponseCode() = responseCode

    fun querySkuDetailsAsync(type: String, skus: List<String>) {
        // Only the "remove_ads" product is passed on; the listener gets null when the store does
        // not return it.
        client.querySkuDetails(type, skus) { list -> listener.onSkuDetailsLoaded(list.firstOrNull { it.sku == "remove_ads" }) }
    }

    fun initiatePurchaseFlow(skuDetails: SkuDetails?) {
        // A missing product reports ERROR instead of starting the flow.
        if (skuDetails == null) listener.onPurchaseError(BillingClient.ERROR) else client.launchBillingFlow(skuDetails)
    }

    fun acknowledgePurchase(purchase: Purchase) {
        // handlePurchase receives the same purchase, and only after an OK acknowledgement.
        client.acknowledge(purchase.c()) { code ->
            if (code == BillingClient.OK) listener.handlePurchase(purchase) else listener.onPurchaseError(code)
        }
    }

    fun consumeAsync(token: String?) {
        client.consume(token) { code -> listener.onConsumeFinished(token, code) }
    }
}
