/*
 * Ties one rewarded video to a lobby button and an AdsFragment popup. initAds keeps the button,
 * registers this helper as the ad's listener and starts the first load; every callback below uses
 * btnAds, so initAds must run before any other call. A finished load shows the button, and a click
 * opens the popup, which holds the same ad object. A granted reward goes to the server for
 * UserModel.username, and the lobby refreshes only when the server answers. Closing the video
 * hides the button and loads the next video, so the button comes back only once another video is
 * ready.
 */
package com.branenex.penaltystrike.Helpers

import android.view.View
import android.widget.ImageButton
import androidx.fragment.app.FragmentManager
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.branenex.penaltystrike.ApiGateway.Models.UserModel
import com.branenex.penaltystrike.Fragments.AdsFragment
import com.branenex.penaltystrike.LobbyActivity
import org.json.JSONObject

/**
 * Loads the lobby's rewarded video. btnAds shows once the video is loaded and opens AdsFragment;
 * a watched video is rewarded by the server, and the lobby then reloads the balances.
 */
class AdHelper(private val activity: LobbyActivity, private val fragmentManager: FragmentManager) : RewardedVideoAdListener {

    private val adUnitId = "rewarded_lobby"
    /**
     * This one instance comes from the activity and is reused for every load, so the popup and the
     * callbacks always work on the same ad.
     */
    private val rewardedVideoAd: RewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity)
    /**
     * Created once for each helper and shown again on later clicks; the isAdded check below stops
     * a second click from showing it while it is still open.
     */
    private val adsPopup = AdsFragment(rewardedVideoAd)
    private lateinit var btnAds: ImageButton

    fun initAds(btnAds: ImageButton) {
        this.btnAds = btnAds
        btnAds.setOnClickListener {
            if (!adsPopup.isAdded) {
                adsPopup.showNow(fragmentManager, "fragment_ads")
            }
        }
        // The listener is set before loadAd, so onRewardedVideoAdLoaded is sure to reach this
        // helper.
        rewardedVideoAd.rewardedVideoAdListener = this
        rewardedVideoAd.loadAd(adUnitId, AdRequest.Builder().build())
    }

    override fun onRewardedVideoAdLoaded() {
        btnAds.visibility = View.VISIBLE
    }

    /**
     * When the server answers, returnFromFragment reloads the balances. A failed request is
     * ignored: it is not retried, and the reward is not granted again.
     */
    override fun onRewarded(reward: RewardItem) {
        activity.api.addAdvertisementReward(UserModel.username).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                activity.returnFromFragment()
            }

            override fun onError(anError: ANError?) {
            }
        })
    }

    /**
     * This runs after any close, rewarded or not. The button stays hidden until the next video
     * reports that it has loaded.
     */
    override fun onRewardedVideoAdClosed() {
        adsPopup.dismissAllowingStateLoss()
        btnAds.visibility = View.GONE
        rewardedVideoAd.loadAd(adUnitId, AdRequest.Builder().build())
    }

    override fun onRewardedVideoAdOpened() {}

    override fun onRewardedVideoStarted() {}

    override fun onRewardedVideoAdLeftApplication() {}

    /**
     * A failed load is not retried here, so the button stays hidden until another loadAd call
     * succeeds.
     */
    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
        btnAds.visibility = View.GONE
    }

    override fun onRewardedVideoCompleted() {}
}
