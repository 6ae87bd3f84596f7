// Stand-in for a Play Billing purchase, read from its JSON (orderId, purchaseToken, productId, acknowledged).
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(private val json: String) {
    private val o = JSONObject(json)
    internal var acknowledged = o.optBoolean("acknowledged")

    fun a(): String = o.optString("orderId")
    fun b() = json
    fun c(): String = o.optString("purchaseToken")
    fun e(): String = o.optString("productId")
    fun f() = acknowledged
}
