// Stand-in for the rewarded video ad service, written for this app: no ad is fetched or played.
// A load is reported as done and a shown ad runs straight through to its reward. Every callback is
// posted to the main looper, never called from inside loadAd or show.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler

import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener

object MobileAds {

    /** Each call gives a new ad, not loaded, whose callbacks run on context's main looper. */
    @JvmStatic
    fun getRewardedVideoAdInstance(context: Context): RewardedVideoAd {
        return LocalRewardedVideoAd(Handler(context.mainLooper))
    }
}

private class LocalRewardedVideoAd(private val handler: Handler) : RewardedVideoAd {

    override var rewardedVideoAdListener: RewardedVideoAdListener? = null

    // Set when the posted load report runs, cleared as soon as show() starts playing.
    override var isLoaded: Boolean = false
        private set

    /** A blank ad unit id fails to load; any other loads. */
    override fun loadAd(adUnitId: String, request: AdRequest) {
        handler.post {
            if (adUnitId.isBlank()) {
                isLoaded = false
                rewardedVideoAdListener?.onRewardedVideoAdFailedToLoad(ERROR_INVALID_REQUEST)
            } else {
                isLoaded = true
                rewardedVideoAdListener?.onRewardedVideoAdLoaded()
            }
        }
    }

    /**
     * Does nothing unless an ad is loaded. The ad is used up at once, so a second show() before
     * the next loadAd does nothing.
     */
    override fun show() {
        if (!isLoaded) {
            return
        }
        isLoaded = false
        val reward = RewardItem(REWARD_TYPE, REWARD_AMOUNT)
        handler.post {
            rewardedVideoAdListener?.onRewardedVideoAdOpened()
            rewardedVideoAdListener?.onRewardedVideoStarted()
            rewardedVideoAdListener?.onRewardedVideoCompleted()
            rewardedVideoAdListener?.onRewarded(reward)
            rewardedVideoAdListener?.onRewardedVideoAdClosed()
        }
    }

    companion object {
        private const val ERROR_INVALID_REQUEST = 1
        private const val REWARD_TYPE = "coin"
        private const val REWARD_AMOUNT = 1
    }
}
