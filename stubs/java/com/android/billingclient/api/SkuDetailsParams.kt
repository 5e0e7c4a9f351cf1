// Stand-in for the Google Play billing service, written for this app: which skus, of which type, a
// querySkuDetailsAsync asks about.
package com.android.billingclient.api

class SkuDetailsParams private constructor(internal val skusList: List<String>, internal val type: String) {

    class Builder internal constructor() {
        private var skusList: List<String> = emptyList()
        private var type: String = BillingClient.SkuType.INAPP

        /** Copies the list, so adding to the caller's list later does not change the query. */
        fun setSkusList(skusList: List<String>): Builder {
            this.skusList = ArrayList(skusList)
            return this
        }

        fun setType(type: String): Builder {
            this.type = type
            return this
        }

        fun build(): SkuDetailsParams {
            return SkuDetailsParams(skusList, type)
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }
    }
}
