// Stand-in for the Google Play billing service, written for this app: the outcome of one billing
// call, compared by the app with BillingClient.BillingResponseCode.
package com.android.billingclient.api

class BillingResult(val responseCode: Int, val debugMessage: String)
