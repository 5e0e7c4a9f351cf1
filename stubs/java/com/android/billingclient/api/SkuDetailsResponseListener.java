// Stand-in for the Google Play billing service, written for this app: receives the store's
// description of the skus asked about.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
