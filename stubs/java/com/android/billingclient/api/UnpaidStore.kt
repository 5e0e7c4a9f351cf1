// Stand-in for the Google Play billing service, written for this app: the store BillingClient uses
// unless a test puts another in BillingClient.store. Every flow is cancelled and nothing is owned.
package com.android.billingclient.api

object UnpaidStore : BillingClient.Store {

    override fun launchBillingFlow(sku: String): List<Purchase>? {
        return null
    }

    override fun pendingPurchases(skuType: String): List<Purchase> {
        return emptyList()
    }
}
