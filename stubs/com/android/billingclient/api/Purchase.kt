// Stand-in for a Play Billing purchase, read from its JSON (orderId, purchaseToken, productId, acknowledged).
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(private val json: String) {
    private val o = JSONObject(json)
    internal var acknowledged = o.optBoolean("acknowledged")

    val orderId: String get() = o.optString("orderId")
    val originalJson get() = json
    val purchaseToken: String get() = o.optString("purchaseToken")
    val sku: String get() = o.optString("productId")
    val isAcknowledged get() = acknowledged
}
