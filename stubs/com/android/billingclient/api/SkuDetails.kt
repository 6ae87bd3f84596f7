// Stand-in for Play Billing product details: the product id and its price.
package com.android.billingclient.api

class SkuDetails(val sku: String, private val price: String) {
    fun a() = price
}
