// Stand-in for the rewarded video ad service, written for this app: the events of one ad, from
// loading to its reward.
package com.google.android.gms.ads.reward

interface RewardedVideoAdListener {
    fun onRewardedVideoAdLoaded()

    fun onRewardedVideoAdOpened()

    fun onRewardedVideoStarted()

    fun onRewardedVideoAdClosed()

    fun onRewarded(reward: RewardItem)

    fun onRewardedVideoAdLeftApplication()

    fun onRewardedVideoAdFailedToLoad(errorCode: Int)

    fun onRewardedVideoCompleted()
}
