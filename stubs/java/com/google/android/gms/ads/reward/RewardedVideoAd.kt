// Stand-in for the rewarded video ad service, written for this app: the ad as the app and its ad
// helper use it. MobileAds.getRewardedVideoAdInstance gives the working one.
package com.google.android.gms.ads.reward

import com.google.android.gms.ads.AdRequest

interface RewardedVideoAd {
    var rewardedVideoAdListener: RewardedVideoAdListener?

    val isLoaded: Boolean

    fun loadAd(adUnitId: String, request: AdRequest)

    fun show()
}
