// Stand-in for the ad network's SDK, which no build here can use: see README, "Stand-ins".
package com.applovin.mediation

class MaxError(val code: Int, val message: String)

/** An ad that the network filled for a unit. */
class MaxAd(val adUnitId: String, val format: String, val revenue: Double = 0.0) {
    val networkName = "stand-in"
    val creativeId = "$format-$adUnitId"
    val waterfall: String? = null
}

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd) {}
    fun onAdLoadFailed(adUnitId: String, error: MaxError) {}
    fun onAdDisplayed(ad: MaxAd) {}
    fun onAdDisplayFailed(ad: MaxAd?, error: MaxError) {}
    fun onAdRevenuePaid(ad: MaxAd) {}
    fun onAdHidden(ad: MaxAd) {}
}
