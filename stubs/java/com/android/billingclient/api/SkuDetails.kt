// Stand-in for the Google Play billing service, written for this app: the store's description of
// one sku, as querySkuDetailsAsync gives it.
package com.android.billingclient.api

class SkuDetails(val sku: String, val title: String, val description: String)
