// Stand-in for the Google Play billing service, written for this app: a store that answers unpaid.
// The connection is always OK, every sku asked about is described, nothing is ever bought and
// consuming a token succeeds. The answers about purchases come from BillingClient.store, the one
// seam: only a test replaces it, with a store of its own. Listeners are called on the main looper,
// never from inside the call that started them.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler

abstract class BillingClient {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ERROR = 2
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    /** Where the purchases this client reports come from. */
    interface Store {
        /** The purchases a billing flow for sku ends in, or null when the buyer cancels it. */
        fun launchBillingFlow(sku: String): List<Purchase>?

        /** Purchases of skuType that are bought and not consumed yet. */
        fun pendingPurchases(skuType: String): List<Purchase>
    }

    abstract fun startConnection(listener: BillingClientStateListener)

    abstract fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener)

    abstract fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult

    abstract fun queryPurchases(skuType: String): Purchase.PurchasesResult

    abstract fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener)

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder {
            this.listener = listener
            return this
        }

        /** The store never leaves a purchase pending, so there is nothing to switch on. */
        fun enablePendingPurchases(): Builder {
            return this
        }

        /** A client without a listener could not report the end of a billing flow. */
        fun build(): BillingClient {
            val purchasesListener = listener ?: throw IllegalArgumentException("setListener must be called before build")
            return StoreBillingClient(Handler(context.mainLooper), purchasesListener)
        }
    }

    companion object {
        /** Read at each query and flow, so a replacement applies to clients already built. */
        @JvmStatic
        var store: Store = UnpaidStore

        @JvmStatic
        fun newBuilder(context: Context): Builder {
            return Builder(context)
        }
    }
}

private class StoreBillingClient(private val handler: Handler, private val purchasesListener: PurchasesUpdatedListener) : BillingClient() {

    override fun startConnection(listener: BillingClientStateListener) {
        handler.post {
            listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK, ""))
        }
    }

    /**
     * One SkuDetails per distinct sku asked for, in the order asked. The store sells only in-app
     * items, so a query of another type is an error with no list.
     */
    override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        if (params.type != SkuType.INAPP) {
            handler.post {
                listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.ERROR, "No skus of type ${params.type}"), null)
            }
            return
        }
        val skuDetailsList = params.skusList.distinct().map { sku -> SkuDetails(sku, titleOf(sku), titleOf(sku)) }
        handler.post {
            listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK, ""), skuDetailsList)
        }
    }

    /**
     * The flow counts as launched, so the result is OK. How it ends is reported to the purchases
     * listener: OK with the store's purchases, or USER_CANCELED with null purchases.
     */
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val sku = params.skuDetails.sku
        handler.post {
            val purchases = store.launchBillingFlow(sku)
            if (purchases == null) {
                purchasesListener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "The purchase of $sku was cancelled"), null)
            } else {
                purchasesListener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK, ""), purchases)
            }
        }
        return BillingResult(BillingResponseCode.OK, "")
    }

    override fun queryPurchases(skuType: String): Purchase.PurchasesResult {
        return Purchase.PurchasesResult(store.pendingPurchases(skuType))
    }

    /** A blank token names no purchase and is refused; any other token is consumed. */
    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val token = params.purchaseToken
        val result = if (token.isBlank()) {
            BillingResult(BillingResponseCode.ERROR, "No purchase token to consume")
        } else {
            BillingResult(BillingResponseCode.OK, "")
        }
        handler.post {
            listener.onConsumeResponse(result, token)
        }
    }

    /** "coin_pack_100" gives "Coin Pack 100". */
    private fun titleOf(sku: String): String {
        return sku.split('_', '.', '-')
                .filter { it.isNotEmpty() }
                .joinToString(" ") { word -> word.replaceFirstChar { it.uppercaseChar() } }
                .ifEmpty { sku }
    }
}
