// Stand-in for Play Billing product details: the product id and its price.
package com.android.billingclient.api

class SkuDetails(val sku: String, val price: String)
