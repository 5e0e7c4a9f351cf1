package com.branenex.penaltystrike.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import androidx.fragment.app.DialogFragment
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.branenex.penaltystrike.R

/**
 * Dialog offering the rewarded video passed in by the caller; this class only calls show() on it
 * and never loads or releases it. The ad cannot be kept in the saved state, so a dialog the
 * fragment manager re-creates through the no-argument constructor has none and closes at once;
 * the lobby shows its ad button again when its own ad has loaded.
 */
class AdsFragment() : DialogFragment() {
    constructor(rewardedVideoAd: RewardedVideoAd) : this() {
        mRewardedVideoAd = rewardedVideoAd
    }

    private lateinit var mRewardedVideoAd: RewardedVideoAd
    private lateinit var btnWatch: Button
    private lateinit var btnClose: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.popupDialog)
        if (!::mRewardedVideoAd.isInitialized) dismissAllowingStateLoss()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_ads, container, false)
        btnClose = view.findViewById(R.id.btnClose)
        btnWatch = view.findViewById(R.id.btnWatch)
        btnWatch.setOnClickListener {
            mRewardedVideoAd.show()
        }
        btnClose.setOnClickListener {
            // dismissAllowingStateLoss closes the dialog even after the activity has saved its
            // state, where a plain dismiss would throw.
            dismissAllowingStateLoss()
        }
        return view
    }
}
