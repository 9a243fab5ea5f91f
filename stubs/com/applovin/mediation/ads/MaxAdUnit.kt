// Stand-in for the ad network's SDK, which no build here can use: see README, "Stand-ins".
// A load fills at once while the device is online; a show displays the ad, pays and hides it.
package com.applovin.mediation.ads

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError

open class MaxAdUnit(val adUnitId: String, private val format: String, private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private var loaded: MaxAd? = null
    var listener: MaxAdListener? = null

    val isReady: Boolean get() = loaded != null

    fun loadAd() {
        handler.post {
            @Suppress("DEPRECATION")
            val online = context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true
            if (online) {
                val ad = MaxAd(adUnitId, format)
                loaded = ad
                listener?.onAdLoaded(ad)
            } else {
                listener?.onAdLoadFailed(adUnitId, MaxError(-1, "no network connection"))
            }
        }
    }

    /**
     * This stub ignores the placement, whereas the SDK reports it with the ad's revenue and
     * impression data.
     */
    fun showAd(placement: String?) {
        val ad = loaded
        loaded = null
        handler.post {
            if (ad == null) {
                listener?.onAdDisplayFailed(null, MaxError(-2, "no ad is loaded"))
                return@post
            }
            listener?.onAdDisplayed(ad)
            listener?.onAdRevenuePaid(ad)
            listener?.onAdHidden(ad)
        }
    }
}

class MaxInterstitialAd(adUnitId: String, context: Context) : MaxAdUnit(adUnitId, "INTER", context)

class MaxRewardedAd(adUnitId: String, context: Context) : MaxAdUnit(adUnitId, "REWARDED", context)

/**
 * This stub's banner is not an Android view, unlike the SDK's MaxAdView, which is one.
 */
class MaxAdView(adUnitId: String, context: Context) : MaxAdUnit(adUnitId, "BANNER", context)
