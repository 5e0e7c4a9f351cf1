// Stand-in for the Google Play billing service, written for this app: told whether a purchase
// token was consumed.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
