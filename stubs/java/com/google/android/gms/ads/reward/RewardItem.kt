// Stand-in for the rewarded video ad service, written for this app: what a watched ad pays out.
package com.google.android.gms.ads.reward

class RewardItem(val type: String, val amount: Int)
