/*
 * Loads and shows the ad network's interstitial, rewarded and banner units, and turns their
 * callbacks into SDK state and game callbacks. Each UnitLoader owns its units, the ad each unit
 * last loaded, and the start time of each load still pending. AdLoader chains three of them (main,
 * post and pre) for a full-screen format and returns the first ready ad in that order. MaxLoader
 * holds one loader per format, builds them from the settings ids in init, and on display or
 * revenue updates counters and calls the game's callbacks from its main-thread scope.
 */
package pellevan.saykit.ads

import android.os.SystemClock
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdUnit
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** An ad that a unit holds, with how it was loaded. */
class AdData(val ad: MaxAd, val unitId: String, val source: String, val loadTime: Long, val waterfall: String?) {
    /**
     * True only for ads held by a loader created with the pre source.
     */
    fun isPreloaded() = source == UnitLoader.SOURCE_PRE

    fun toJson() = AdInfo.toJson(ad, waterfall = waterfall, loadTime = loadTime, unitId = unitId, source = source)
}

/** Loads the ad network's units of one format and source; their events go on to MaxLoader. */
open class UnitLoader(private val format: String, private val source: String) {
    /**
     * Replaced as a whole by setUnits; the order follows the ids and decides which ready ad first
     * returns.
     */
    var ads: List<MaxAdUnit> = emptyList()
        private set
    /**
     * The last ad each unit loaded; ready() also checks the unit itself, so a stale entry is never
     * returned.
     */
    private val data = HashMap<MaxAdUnit, AdData>()
    /**
     * An entry blocks another loadAd for that unit until the unit answers.
     */
    private val loading = HashMap<MaxAdUnit, Long>()

    /** True once every unit of the last load round has answered. */
    var preBiddingDone = false

    /**
     * Checks only the network's readiness, so it can be true while first() finds no stored AdData.
     */
    fun isReady() = ads.any { it.isReady }

    fun setUnits(ids: List<String>) {
        val context = ServiceLocator.context
        // distinct drops repeated ids, so each id gets one unit and one listener; any format other
        // than interstitial or rewarded builds a banner view.
        ads = ids.distinct().map { id ->
            val unit = when (format) {
                INTERSTITIAL -> MaxInterstitialAd(id, context)
                REWARDED -> MaxRewardedAd(id, context)
                else -> MaxAdView(id, context)
            }
            unit.listener = Listener(unit)
            unit
        }
        data.clear()
        loading.clear()
    }

    open fun load() {
        for (unit in ads) {
            // Units that are ready or still loading are skipped, so repeated load calls start at
            // most one request per unit.
            if (!unit.isReady && unit !in loading) {
                loading[unit] = SystemClock.elapsedRealtime()
                unit.loadAd()
            }
        }
    }

    open fun loadedAds(): List<AdData> = ads.mapNotNull { ready(it) }

    fun first(): Pair<AdData, MaxAdUnit>? = ads.firstNotNullOfOrNull { unit -> ready(unit)?.let { it to unit } }

    /**
     * Returns the stored ad only while the unit also reports ready.
     */
    private fun ready(unit: MaxAdUnit) = data[unit]?.takeIf { unit.isReady }

    private fun answered(unit: MaxAdUnit): Long {
        // A unit with no recorded start, for example one answering after setUnits cleared the map,
        // counts as started now and gets 0 ms. preBiddingDone turns true once the last pending
        // load answers, and nothing in this class sets it back to false.
        val started = loading.remove(unit) ?: SystemClock.elapsedRealtime()
        if (loading.isEmpty()) {
            preBiddingDone = true
        }
        return SystemClock.elapsedRealtime() - started
    }

    private inner class Listener(private val unit: MaxAdUnit) : MaxAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            // The load time is the milliseconds from loadAd to this answer; a success resets the
            // manager's delay value.
            data[unit] = AdData(ad, unit.adUnitId, source, answered(unit), ad.waterfall)
            AdsManager.cleanDelayValue()
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            answered(unit)
            Logger.log("MaxLoader load failed $format $adUnitId ${AdInfo.errorToJson(error)}")
            // Each failure raises the manager's delay value, while a success resets it.
            AdsManager.incrementDelayValue()
        }

        override fun onAdDisplayed(ad: MaxAd) {
            // Display and revenue events are forwarded only when this unit has stored data, and
            // they carry that data rather than the callback's ad.
            data[unit]?.let { MaxLoader.onDisplayed(format, it) }
        }

        /**
         * Only the format is forwarded; a banner failure clears its showing flag.
         */
        override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError) = MaxLoader.onDisplayFailed(format)

        override fun onAdRevenuePaid(ad: MaxAd) {
            data[unit]?.let { MaxLoader.onRevenuePaid(format, it) }
        }

        override fun onAdHidden(ad: MaxAd) = MaxLoader.onHidden(format)
    }

    companion object {
        const val INTERSTITIAL = "interstitial"
        const val REWARDED = "rewarded"
        const val BANNER = "banner"
        const val SOURCE_MAIN = "main"
        const val SOURCE_POST = "post"
        const val SOURCE_PRE = "pre"
    }
}

/**
 * Gives AdLoader its post and pre loaders, and the settings as they are when the call is made.
 */
class LoaderDi(private val post: UnitLoader, private val pre: UnitLoader) {
    fun postLoader() = post
    fun preLoader() = pre
    fun settingsProvider() = ServiceLocator.settingsProvider.value
}

/** The loader of a full-screen format: its own units first, then the post-loader, then the pre-loader. */
class AdLoader(format: String) : UnitLoader(format, SOURCE_MAIN) {
    /**
     * The post and pre loaders share the format and differ only in source, so each AdData records
     * which one filled it.
     */
    val di = LoaderDi(UnitLoader(format, SOURCE_POST), UnitLoader(format, SOURCE_PRE))

    /**
     * The post and pre loaders get at most one unit each; a null id leaves that loader empty.
     */
    fun init(ids: List<String>, postId: String?, preId: String?) {
        setUnits(ids)
        di.postLoader().setUnits(listOfNotNull(postId))
        di.preLoader().setUnits(listOfNotNull(preId))
    }

    /**
     * Starts all three loaders together, so post and pre units fill alongside the main ones.
     */
    override fun load() {
        super.load()
        di.postLoader().load()
        di.preLoader().load()
    }

    /**
     * The list runs main ads first, then post, then pre.
     */
    override fun loadedAds() = super.loadedAds() + di.postLoader().loadedAds() + di.preLoader().loadedAds()

    /** The pre-loader waits for a finished pre-bidding round where pre_bidding_await is on, unless forced. */
    fun isPreLoadAllowed(force: Boolean) =
        force || preBiddingDone || !Flag.isOn(di.settingsProvider().settings.ads_settings.pre_bidding_await)

    /**
     * preBiddingDone here belongs to the main loader, set once all its own units have answered.
     * For example, with no main or post ad ready and pre_bidding_await = 1, a ready pre ad is
     * returned only after that or when force is true; with pre_bidding_await = 0 it is returned at
     * once.
     */
    fun peek(force: Boolean): Pair<AdData, MaxAdUnit>? =
        first() ?: di.postLoader().first() ?: if (isPreLoadAllowed(force)) di.preLoader().first() else null

    /**
     * The same as peek without force, so the pre-bidding wait applies.
     */
    fun next() = peek(false)
}

object MaxLoader {
    /**
     * Coroutines launched on Dispatchers.Main are queued, so display and revenue work runs after
     * the network callback returns.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val interstitial = AdLoader(UnitLoader.INTERSTITIAL)
    private val rewarded = AdLoader(UnitLoader.REWARDED)
    /**
     * A plain loader with no post or pre stage.
     */
    private val banner = UnitLoader(UnitLoader.BANNER, UnitLoader.SOURCE_MAIN)
    /**
     * Set only when an interstitial show is actually requested; onDisplayed counts the impression
     * against this place.
     */
    private var interstitialPlace: String? = null

    fun init(
        nativeId: String?, nativeIds: List<String>?,
        bannerId: String?, bannerIds: List<String>?,
        interstitialId: String?, interstitialIds: List<String>?,
        interstitialPostId: String?, interstitialPreId: String?,
        rewardedId: String?, rewardedIds: List<String>?,
        rewardedPostId: String?, rewardedPreId: String?,
    ) {
        // The banner gets a single unit: the single id, or else the first id in the list.
        banner.setUnits(listOfNotNull(bannerId ?: bannerIds?.firstOrNull()))
        // The single id goes first, so it wins when several ads are ready; if the list repeats it,
        // distinct removes the copy.
        interstitial.init(listOfNotNull(interstitialId) + interstitialIds.orEmpty(), interstitialPostId, interstitialPreId)
        rewarded.init(listOfNotNull(rewardedId) + rewardedIds.orEmpty(), rewardedPostId, rewardedPreId)
    }

    fun interstitialLoader() = interstitial

    fun rewardedLoader() = rewarded

    fun loadInterstitial() = interstitial.load()

    fun loadRewarded() = rewarded.load()

    fun loadBanner() = banner.load()

    fun showBanner() {
        // Does nothing when no banner is ready; isShowing stays true until the banner is displayed
        // or fails to display.
        val unit = banner.first()?.second ?: return
        ServiceLocator.bannerManager.value.isShowing = true
        unit.showAd(null)
    }

    fun showInterstitial(place: String, force: Boolean) {
        // When nothing is ready, nothing is shown and interstitialPlace keeps its old value.
        val unit = interstitial.peek(force)?.second ?: return
        interstitialPlace = place
        unit.showAd(place)
    }

    internal fun onDisplayed(format: String, adData: AdData) = scope.launch {
        when (format) {
            UnitLoader.INTERSTITIAL -> {
                // Stores wall-clock seconds from TimeSource.
                AdsManager.lastInterstitialShowTime = TimeSource.now()
                AdsManager.updateImpressionCounters(interstitialPlace)
                val store = ServiceLocator.adsStore.value
                // The count is for this session only, while the total is read from and written
                // back to preferences by the increment.
                store.interstitialCount++
                store.interstitialTotal++
                AdsManager.callInterstitialDisplayedCallback(adData.toJson())
            }
            UnitLoader.BANNER -> {
                ServiceLocator.bannerManager.value.isShowing = false
                AdsManager.callBannerDisplayedCallback(adData.toJson())
            }
        }
    }

    internal fun onDisplayFailed(format: String) {
        if (format == UnitLoader.BANNER) {
            ServiceLocator.bannerManager.value.isShowing = false
        }
    }

    internal fun onRevenuePaid(format: String, adData: AdData) = scope.launch {
        when (format) {
            UnitLoader.INTERSTITIAL -> {
                // app state 1: an interstitial is on screen, as trackActivity counts it
                AdsManager.trackAdRevenue("i", 1, adData, null)
                AdsManager.callInterstitialRevenuePaidCallback(adData.toJson())
                // The shown callback receives the current wall-clock seconds as text.
                AdsManager.callAdShownCallback(format, TimeSource.now().toString(), adData.ad.networkName, adData.ad.creativeId)
            }
            UnitLoader.BANNER -> AdsManager.callBannerRevenuePaidCallback(adData.toJson())
        }
    }

    internal fun onHidden(format: String) {
        // Only interstitial hides are handled: they release an InterstitialCloseWatcher.await and
        // clear the current ad type.
        if (format == UnitLoader.INTERSTITIAL) {
            InterstitialCloseWatcher.onClosed()
            AdsManager.currentAdType = AdType.None
        }
    }
}
