// Stand-in for the Google Play billing service, written for this app: one bought item, known by
// its sku and the token that consumes it. A test's store creates these; the unpaid store never does.
package com.android.billingclient.api

class Purchase(val sku: String, val purchaseToken: String) {

    class PurchasesResult internal constructor(val purchasesList: List<Purchase>?)
}
