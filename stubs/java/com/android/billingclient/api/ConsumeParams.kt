// Stand-in for the Google Play billing service, written for this app: the purchase token a
// consumeAsync uses up.
package com.android.billingclient.api

class ConsumeParams private constructor(internal val purchaseToken: String) {

    class Builder internal constructor() {
        private var purchaseToken: String = ""

        fun setPurchaseToken(purchaseToken: String): Builder {
            this.purchaseToken = purchaseToken
            return this
        }

        fun build(): ConsumeParams {
            return ConsumeParams(purchaseToken)
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }
    }
}
