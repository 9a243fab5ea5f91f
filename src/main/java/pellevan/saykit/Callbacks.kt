/*
 * Declares the single-method callbacks the game supplies to hear of ad events. Most receive the
 * ad's details as one JSON string, the closed callbacks receive nothing or the rewarded flag, and
 * onAdShown takes its values as separate strings.
 */
package pellevan.saykit

fun interface SayKitAdShownCallback {
    fun onAdShown(type: String, time: String, network: String, creativeId: String)
}

fun interface SayKitBannerDisplayedCallback {
    fun onBannerDisplayed(json: String)
}

fun interface SayKitBannerRevenuePaidCallback {
    fun onBannerRevenuePaid(json: String)
}

fun interface SayKitInterstitialDisplayedCallback {
    fun onInterstitialDisplayed(json: String)
}

fun interface SayKitInterstitialRevenuePaidCallback {
    fun onInterstitialRevenuePaid(json: String)
}

fun interface SayKitInterstitialClosedCallback {
    fun onInterstitialClosed()
}

fun interface SayKitRewardedDisplayedCallback {
    fun onRewardedDisplayed(json: String)
}

fun interface SayKitRewardedRevenuePaidCallback {
    fun onRewardedRevenuePaid(json: String)
}

fun interface SayKitRewardedClosedCallback {
    fun onRewardedClosed(rewarded: Boolean)
}
