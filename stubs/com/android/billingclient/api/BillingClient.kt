// Stand-in for the Play Billing client: unpaid, unless a test sets testPurchase.
package com.android.billingclient.api

import android.content.Context
import android.os.Handler

class BillingClient(context: Context, private val onPurchases: (Int, List<Purchase>?) -> Unit) {
    private val handler = Handler(context.mainLooper)

    fun startConnection(onSetup: (Int) -> Unit) {
        handler.post { onSetup(OK) }
    }

    fun querySkuDetails(type: String, skus: List<String>, onDetails: (List<SkuDetails>) -> Unit) {
        // Each in-app product gets a fixed US$0.99 here, where Play Billing gives the price set
        // for it.
        handler.post { onDetails(if (type == INAPP) skus.map { SkuDetails(it, "US\$0.99") } else emptyList()) }
    }

    fun queryPurchases(onOwned: (List<Purchase>) -> Unit) {
        handler.post { onOwned(listOfNotNull(testPurchase)) }
    }

    fun launchBillingFlow(details: SkuDetails) {
        handler.post {
            val p = testPurchase?.takeIf { it.e() == details.sku }
            when {
                // Without a matching test purchase this stub reports a cancel; Play Billing would
                // show its purchase screen.
                p == null -> onPurchases(USER_CANCELED, null)
                p.f() -> onPurchases(ITEM_ALREADY_OWNED, null)
                else -> onPurchases(OK, listOf(p))
            }
        }
    }

    fun acknowledge(token: String, onDone: (Int) -> Unit) {
        handler.post {
            val p = testPurchase?.takeIf { it.c() == token }
            p?.acknowledged = true
            onDone(if (p == null) ITEM_NOT_OWNED else OK)
        }
    }

    fun consume(token: String?, onDone: (Int) -> Unit) {
        handler.post {
            val owned = token != null && testPurchase?.c() == token
            if (owned) testPurchase = null
            onDone(if (owned) OK else ITEM_NOT_OWNED)
        }
    }

    companion object {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
        const val INAPP = "inapp"

        /** Only a test sets this: the purchase the store grants and then reports as owned. */
        @JvmStatic var testPurchase: Purchase? = null
    }
}
