// Stand-in for the rewarded video ad service, written for this app: a request carries nothing, as
// the app builds it without targeting.
package com.google.android.gms.ads

class AdRequest private constructor() {

    class Builder {
        fun build(): AdRequest {
            return AdRequest()
        }
    }
}
