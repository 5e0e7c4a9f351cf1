// Stand-in for the Google Play billing service, written for this app: told how a billing flow
// ended. Java, so the app may override it with a nullable BillingResult and purchase list.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
