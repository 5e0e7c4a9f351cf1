// Stand-in for the Google Play billing service, written for this app: the sku a billing flow is
// launched for.
package com.android.billingclient.api

class BillingFlowParams private constructor(internal val skuDetails: SkuDetails) {

    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails): Builder {
            this.skuDetails = skuDetails
            return this
        }

        fun build(): BillingFlowParams {
            val details = skuDetails ?: throw IllegalArgumentException("setSkuDetails must be called before build")
            return BillingFlowParams(details)
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }
    }
}
