/*
 * Central ad controller that gates, schedules and reports interstitial, rewarded and banner ads on
 * top of MaxLoader. initRoutine configures the loader from remote ad-unit ids, flips
 * initializedState and marks both fetches pending. runWatchdogLoop turns those pending flags into
 * loads at a pace set by the backoff fields. Show requests pass through shouldSkipPlacement and
 * shouldSkipAd, which read per-group rules and the timestamps and impression counters that other
 * methods update. The callback fields are set from outside and are always invoked on the main
 * dispatcher. The shared mutable fields are plain vars, and only the skip overrides and live flag
 * are read under adsState.lock.
 */
package pellevan.saykit.ads

import com.applovin.mediation.MaxError
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pellevan.saykit.SayKitAdShownCallback
import pellevan.saykit.SayKitBannerDisplayedCallback
import pellevan.saykit.SayKitBannerRevenuePaidCallback
import pellevan.saykit.SayKitInterstitialClosedCallback
import pellevan.saykit.SayKitInterstitialDisplayedCallback
import pellevan.saykit.SayKitInterstitialRevenuePaidCallback
import pellevan.saykit.SayKitRewardedClosedCallback
import pellevan.saykit.SayKitRewardedDisplayedCallback
import pellevan.saykit.SayKitRewardedRevenuePaidCallback
import pellevan.shared.util.trimOrNullIfBlank

internal object AdsManager {
    /**
     * Becomes true once initRoutine has configured the loader; tryShowBanner, canShowInterstitial
     * and showInterstitial return early while it is false.
     */
    val initializedState: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * These getters resolve their service through ServiceLocator on every access rather than
     * keeping a reference in the object.
     */
    val adsStore get() = ServiceLocator.adsStore.value
    val interstitialLoader get() = ServiceLocator.interstitialLoader.value
    val dispatchers get() = ServiceLocator.dispatchers.value
    val analytics get() = ServiceLocator.analytics.value

    /**
     * Checked in order: the config kill switch, any loaded waterfall ad, the post-loader, and last
     * the pre-loader, which counts only when isPreLoadAllowed(false) agrees.
     */
    val isInterstitialReady: Boolean
        get() {
            if (ServiceLocator.configProvider.value.config.disableInterstitial) {
                return false
            }
            val loader = maxLoader.interstitialLoader()
            return loader.ads.any { it.isReady } ||
                loader.di.postLoader().isReady() ||
                (loader.isPreLoadAllowed(false) && loader.di.preLoader().isReady())
        }
    val adsState get() = ServiceLocator.adsState.value
    val logger get() = ServiceLocator.logger.value
    val memoryChecker get() = ServiceLocator.memoryChecker.value
    val settingsProvider get() = ServiceLocator.settingsProvider.value
    val bannerManager get() = ServiceLocator.bannerManager.value

    /**
     * Same ordering as isInterstitialReady without the config kill switch: loaded ads, then the
     * post-loader, then the pre-loader.
     */
    val isRewardedReady: Boolean
        get() {
            val loader = maxLoader.rewardedLoader()
            if (loader.ads.any { it.isReady }) {
                return true
            }
            if (loader.di.postLoader().isReady()) {
                return true
            }
            // Without a finished pre-bidding round the pre-loader is only used when waiting is not required
            if (!loader.preBiddingDone &&
                Flag.isOn(loader.di.settingsProvider().settings.ads_settings.pre_bidding_await)) {
                return false
            }
            return loader.di.preLoader().isReady()
        }

    var adShownCallback: SayKitAdShownCallback? = null
    var bannerDisplayedCallback: SayKitBannerDisplayedCallback? = null
    var bannerRevenuePaidCallback: SayKitBannerRevenuePaidCallback? = null
    var interstitialDisplayedCallback: SayKitInterstitialDisplayedCallback? = null
    var interstitialRevenuePaidCallback: SayKitInterstitialRevenuePaidCallback? = null
    var rewardedDisplayedCallback: SayKitRewardedDisplayedCallback? = null
    var rewardedRevenuePaidCallback: SayKitRewardedRevenuePaidCallback? = null
    var rewardedClosedCallback: SayKitRewardedClosedCallback? = null
    /**
     * Free-memory count captured when an interstitial show starts.
     */
    var adsFreeMemoryCount: Int = 0

    var revenueList: List<Any>? = null
    var rewardedFetchFlag: Boolean = false
    /**
     * Set by initRoutine and used by shouldSkipAd to measure time since start against the group's
     * skip_after_start values.
     */
    var appStartTime: Int = 0
    var interstitialRewardCount: Int = 0
    var rewardedShowCount: Int = 0
    /**
     * Updated only when the watchdog actually launches a fetch, so the watchdog interval is
     * measured from the last fetch, not from the last readiness check.
     */
    var lastInterstitialCheckTime: Int = 0
    var lastRewardedCheckTime: Int = 0
    var lastInterstitialShowTime: Int = 0
    var lastRewardedShowTime: Int = 0
    var lastInterstitialAttemptTime: Int = 0
    /**
     * Set to Interstitial by showInterstitial and reset to None after a rewarded show failure;
     * trackActivity and the overlap check read it.
     */
    var currentAdType: AdType = AdType.None
    var initCount = 0

    var lastAdStatus = ""

    /**
     * Backoff state for the watchdog sleep: retryDelaySeconds is the current sleep,
     * delayMultiplier doubles per step and delayCapReached pins the sleep at maxDelayValue.
     */
    val maxDelayValue = 10
    var delayMultiplier = 2
    var retryDelaySeconds: Double = 0.5
    var delayCapReached: Boolean = false
    /**
     * Pending fetch requests consumed by runWatchdogLoop; initRoutine, the watchdog checks and
     * onRewardedShowFailed set them.
     */
    var interstitialFetchPending = false
    var rewardedFetchPending = false
    var bannerStartupEnabled = true
    var isStarted = false
    /**
     * Earliest point, measured on timeProvider, at which the automatic banner may be shown when
     * auto-banner timeouts are enabled.
     */
    val autoBannerTimeout: Duration = 10.seconds
    var interstitialNetworkName = ""
    var rewardedNetworkName = ""
    private val maxLoader = MaxLoader

    /**
     * Values of AdsPlace.status handled by shouldSkipPlacement; any other status skips the ad.
     */
    const val STATUS_OFF = "off"
    const val STATUS_ALWAYS = "always"
    const val STATUS_SKIP = "skip"
    /**
     * Per-group counter and last-increment time for force_impression_every, keyed by the group's
     * name.
     */
    val groupImpressionCounts = LinkedHashMap<String, Int>()
    val groupImpressionTimes = LinkedHashMap<String, Int>()
    /**
     * Last send time per "placement_event" key, used by logAdEventThrottled.
     */
    val placementReportTimes = LinkedHashMap<String, Int>()

    /**
     * Returns the watchdog sleep to half a unit and clears the cap so the next incrementDelayValue
     * starts doubling again from a multiplier of 1.
     */
    fun cleanDelayValue() {
        retryDelaySeconds = 0.5
        delayCapReached = false
        delayMultiplier = 1
        Logger.log("AdsManager CleanDelayValue $retryDelaySeconds")
    }

    var interstitialFetchFlag: Boolean = false

    // Exponential backoff of the watchdog delay, capped at maxDelayValue seconds
    fun incrementDelayValue() {
        try {
            if (delayCapReached) {
                retryDelaySeconds = maxDelayValue.toDouble()
            } else {
                // From the initial multiplier 2, successive calls yield 4, 8, 16, 32 and 64, so
                // next is 0.75, 1.75, 3.75 and 7.75; at 64 next is 15.75, which reaches the cap,
                // so the delay becomes 10 and stays there.
                delayMultiplier = delayMultiplier shl 1
                val next = (delayMultiplier - 1) * 0.5 / 2
                if (next >= maxDelayValue) {
                    delayCapReached = true
                    retryDelaySeconds = maxDelayValue.toDouble()
                } else {
                    retryDelaySeconds = next
                }
            }
            Logger.log("AdsManager IncrementDelayValue $retryDelaySeconds")
        } catch (t: Throwable) {
            Logger.log("AdsManager.IncrementDelayValue error ${t.message}")
            // Any failure drops the backoff back to its starting values instead of leaving it
            // half-updated.
            cleanDelayValue()
        }
    }

    /**
     * Runs until its coroutine is cancelled. Each pass first raises pending flags when an ad type
     * has stayed not-ready longer than its watchdog interval (a non-positive interval disables
     * that check), then serves pending flags, then sleeps retryDelaySeconds.
     */
    suspend fun runWatchdogLoop() {
        while (true) {
            val now = TimeSource.now()
            if (Config.get().ads_settings.watchdog_interstitial > 0 &&
                !isInterstitialReady && now - lastInterstitialCheckTime > Config.get().ads_settings.watchdog_interstitial) {
                Events.send("interstitial_watchdog")
                interstitialFetchPending = true
            }
            if (Config.get().ads_settings.watchdog_rewarded > 0 &&
                !isRewardedReady && now - lastRewardedCheckTime > Config.get().ads_settings.watchdog_rewarded) {
                Events.send("rewarded_watchdog")
                rewardedFetchPending = true
            }
            // A pending interstitial fetch waits while a banner is showing and within one unit of
            // the previous fetch; the flag stays set so a later pass retries it.
            if (interstitialFetchPending &&
                now - lastInterstitialCheckTime >= 1 &&
                !bannerManager.isShowing) {
                lastInterstitialCheckTime = now
                interstitialFetchPending = false
                // Loaded ads are reported before the load is launched, so the event reflects the
                // inventory that prompted the fetch.
                reportRevenueList("interstitial_fetch", interstitialLoader.loadedAds(), interstitialFetchFlag)
                interstitialFetchFlag = false
                // With interstitials disabled the request is still consumed and reported, but no
                // load is started.
                if (!ServiceLocator.configProvider.value.config.disableInterstitial)
                    maxLoader.scope.launch { maxLoader.loadInterstitial() }
            }
            // The rewarded fetch follows the same one-unit spacing as the interstitial fetch but
            // is not held back by a showing banner.
            if (rewardedFetchPending &&
                now - lastRewardedCheckTime >= 1) {
                lastRewardedCheckTime = now
                rewardedFetchPending = false
                reportRevenueList("rewarded_fetch", ServiceLocator.rewardedLoader.value.loadedAds(), rewardedFetchFlag)
                rewardedFetchFlag = false
                maxLoader.scope.launch { maxLoader.loadRewarded() }
            }
            delay(retryDelaySeconds.seconds)
        }
    }

    /**
     * Must run before any show call, since initializedState gates them. Blank ids become null via
     * trimOrNullIfBlank, and blank entries are dropped from the id lists.
     */
    suspend fun initRoutine() {
        val ads = settingsProvider.settings.ads_settings
        val maxSdkEnabled = Flag.isOn(ads.maxsdk_enabled)
        logger.write("[AdsManager][initRoutine] maxSdkEnabled=" + maxSdkEnabled)
        if (maxSdkEnabled) {
            val nativeId = ads.maxsdk_native_id.trimOrNullIfBlank()
            val nativeIds = ads.maxsdk_native_ids?.mapNotNull { it.trimOrNullIfBlank() }
            val bannerId = ads.maxsdk_banner_id.trimOrNullIfBlank()
            val bannerIds = ads.maxsdk_banner_ids?.mapNotNull { it.trimOrNullIfBlank() }
            val interstitialId = ads.maxsdk_interstitial_id.trimOrNullIfBlank()
            val interstitialIds = ads.maxsdk_interstitial_ids?.mapNotNull { it.trimOrNullIfBlank() }
            val interstitialPostId = ads.maxsdk_interstitial_post_id.trimOrNullIfBlank()
            val interstitialPreId = ads.maxsdk_interstitial_pre_id.trimOrNullIfBlank()
            val rewardedId = ads.maxsdk_rewarded_id.trimOrNullIfBlank()
            val rewardedIds = ads.maxsdk_rewarded_ids?.mapNotNull { it.trimOrNullIfBlank() }
            val rewardedPostId = ads.maxsdk_rewarded_post_id.trimOrNullIfBlank()
            val rewardedPreId = ads.maxsdk_rewarded_pre_id.trimOrNullIfBlank()
            maxLoader.init(nativeId, nativeIds,
                bannerId, bannerIds,
                interstitialId, interstitialIds,
                interstitialPostId, interstitialPreId,
                rewardedId, rewardedIds,
                rewardedPostId, rewardedPreId)
        } else {
            analytics.track("sk_mediation_error")
            // With the SDK switched off the loader is still initialised, with every id null, so
            // later calls on maxLoader have an initialised object.
            maxLoader.init(null, null, null, null, null, null, null, null, null, null, null, null)
        }
        // Order matters: appStartTime must be set before shows become possible, and raising both
        // pending flags lets the watchdog's next pass start the first loads.
        appStartTime = TimeSource.now()
        initializedState.value = true
        interstitialFetchPending = true
        interstitialFetchFlag = false
        rewardedFetchPending = true
        rewardedFetchFlag = false

        // Loads a banner immediately unless banners are disabled by config or settings or one is
        // already showing; showing it is left to the auto-banner path below.
        if (!ServiceLocator.configProvider.value.config.disableBanner &&
            !Flag.isOn(settingsProvider.settings.ads_settings.banner_disabled) &&
            !bannerManager.isShowing)
            maxLoader.loadBanner()

        val appConfig = ServiceLocator.configProvider.value.config
        if (appConfig.disableAutoBanner)
            return

        // Waits until the timeProvider clock reaches autoBannerTimeout; for example, at 3 seconds
        // it suspends for 7 more. If that point has passed there is no delay.
        if (!appConfig.disableAutoBannerTimeouts) {
            val now = ServiceLocator.timeProvider.value.now()
            if (now < autoBannerTimeout)
                delay(autoBannerTimeout - now)
        }
        // The banner startup is started before tryShowBanner because that method returns while
        // bannerStartup is not ready.
        ServiceLocator.bannerStartup.value.start()

        if (bannerStartupEnabled)
            tryShowBanner()
    }

    /**
     * Returns silently at the first failed gate. Both branches load and then show; with timeouts
     * enabled it also refuses before autoBannerTimeout, so calling it early does nothing.
     */
    fun tryShowBanner() {
        if (!initializedState.value) return
        val configProvider = ServiceLocator.configProvider
        if (configProvider.value.config.disableBanner) return
        if (Flag.isOn(settingsProvider.settings.ads_settings.banner_disabled)) return
        if (bannerManager.isShowing) return
        if (!ServiceLocator.bannerStartup.value.isReady.value) return
        if (configProvider.value.config.disableAutoBannerTimeouts) {
            maxLoader.loadBanner()
            maxLoader.scope.launch { maxLoader.showBanner() }
        } else {
            if (ServiceLocator.timeProvider.value.now() < autoBannerTimeout) return
            maxLoader.loadBanner()
            maxLoader.scope.launch { maxLoader.showBanner() }
        }
    }

    /**
     * Going to the background maps the ad on screen to an activity state and event value: 1 for an
     * interstitial, 2 for a rewarded ad, 0 for the game. Returning to the foreground is always
     * reported as the game with subValue 1.
     */
    fun trackActivity(isBackground: Boolean) {
        val tracker = ServiceLocator.activityTracker.value
        if (isBackground) {
            when (currentAdType) {
                AdType.Interstitial -> {
                    val network = interstitialNetworkName
                    tracker.state = InterstitialActivityState(network)
                    tracker.di.analytics().track("activity", value = 1, subValue = 0, extra = network)
                }
                AdType.Rewarded -> {
                    val network = rewardedNetworkName
                    tracker.state = RewardedActivityState(network)
                    tracker.di.analytics().track("activity", value = 2, subValue = 0, extra = network)
                }
                AdType.None -> {
                    tracker.state = GameActivityState(0)
                    tracker.di.analytics().track("activity", value = 0, subValue = 0, extra = "Game")
                }
            }
        } else {
            tracker.state = GameActivityState(3)
            tracker.di.analytics().track("activity", value = 0, subValue = 1, extra = "Game")
        }
    }

    /**
     * Resolves placement to place to group and maps the group's show_popup, with 0 when the group
     * is missing. An unknown place or any exception gives Disabled, and the exception is reported.
     */
    fun getPopupType(placement: String?): PopupType {
        try {
            val place = Config.get().findAdsPlace(placement)
            if (place != null) {
                val group = Config.get().findAdsGroup(place.group)
                return PopupType.create(group?.show_popup ?: 0)
            }
        } catch (ex: Throwable) {
            Events.send("sk_exception", data = "GetPopupType ${ex.message}")
        }
        return PopupType.Disabled
    }

    /**
     * Decides whether an interstitial should grant a reward. Example: with
     * interstitial_reward_times 3 and interstitialRewardCount 1, an interstitial earning 0.02
     * against a rewarded ad at 0.01 gives InterstitialWins. With the limit at 0 only a live state
     * yields LiveReplace. This method reads the count but never increments it.
     */
    fun getInterstitialRewardDecision(): RewardDecision {
        val settings = settingsProvider.settings.ads_settings
        if (!Flag.isOn(settings.interstitial_reward_enabled)) {
            return RewardDecision.NoReward
        }
        val interstitial = interstitialLoader.peek(true)?.first ?: return RewardDecision.NoReward
        val rewarded = ServiceLocator.rewardedLoader.value.next()?.first
            ?: return RewardDecision.Show(RewardReason.RewardedNoFill)
        val maxCount = settings.interstitial_reward_times
        return if (maxCount > 0 && interstitialRewardCount < maxCount) {
            if (interstitial.ad.revenue > rewarded.ad.revenue) {
                RewardDecision.Show(RewardReason.InterstitialWins)
            } else {
                RewardDecision.NoReward
            }
        } else {
            if (maxCount == 0) {
                val state = adsState
                val isLive = synchronized(state.lock) { state.isLive }
                if (isLive) {
                    return RewardDecision.Show(RewardReason.LiveReplace)
                }
            }
            return RewardDecision.NoReward
        }
    }

    /**
     * Fails only when the free-memory count is between 1 and ads_free_memory_count. With a limit
     * of 2, counts 1 and 2 fail, while 0 and 3 pass. Only interstitial checks are tracked.
     */
    fun isMemoryCheckPassed(isInterstitial: Boolean): Boolean {
        if (Config.get().runtime.ads_free_memory_check_enabled == 1) {
            val count = memoryChecker.freeMemoryCount()
            if (count > 0 && count <= Config.get().runtime.ads_free_memory_count) {
                if (isInterstitial) {
                    analytics.track("interstitial_memory_skip", value = count)
                }
                return false
            }
        }
        return true
    }

    /**
     * Order: report the failure, update adsState, tell the game no reward was earned, then queue a
     * refetch for the watchdog. The fetch flag records whether the failed ad came from the
     * pre-loader, and the ad type is cleared last.
     */
    suspend fun onRewardedShowFailed(error: MaxError, adData: AdData) {
        val errorJson = AdInfo.errorToJson(error)
        val adJson = AdInfo.toJson(adData.ad, waterfall = adData.waterfall, loadTime = adData.loadTime,
            unitId = adData.unitId, source = adData.source)
        Events.send("rewarded_failed", data = errorJson, extra = adJson)
        Logger.instance().write("AdsManager.OnRewardedShowFailed")
        adsState.onShowFailed(AdType.Rewarded)
        notifyRewardedClosed(false)
        val preloaded = adData.isPreloaded()
        rewardedFetchPending = true
        rewardedFetchFlag = preloaded
        currentAdType = AdType.None
    }

    /**
     * Like the other call methods below, it logs on the calling context and then invokes the
     * game's callback on the main dispatcher; a null callback leaves only the log line.
     */
    suspend fun callAdShownCallback(type: String, time: String, network: String, creativeId: String) {
        logger.write("[AdsManager][callAdShownCallback] type=$type, time=$time, network=$network, creativeId=$creativeId")
        withContext(dispatchers.main) {
            adShownCallback?.onAdShown(type, time, network, creativeId)
        }
    }

    suspend fun callBannerDisplayedCallback(json: String) {
        logger.write("[AdsManager][callBannerDisplayedCallback] json=$json")
        withContext(dispatchers.main) {
            bannerDisplayedCallback?.onBannerDisplayed(json)
        }
    }

    suspend fun callBannerRevenuePaidCallback(json: String) {
        logger.write("[AdsManager][callBannerRevenuePaidCallback] json=$json")
        withContext(dispatchers.main) {
            bannerRevenuePaidCallback?.onBannerRevenuePaid(json)
        }
    }

    suspend fun callInterstitialDisplayedCallback(json: String) {
        logger.write("[AdsManager][callInterstitialDisplayedCallback] json=$json")
        withContext(dispatchers.main) {
            interstitialDisplayedCallback?.onInterstitialDisplayed(json)
        }
    }

    suspend fun notifyRewardedClosed(rewarded: Boolean) {
        // Read and cleared before the suspension, so each registered callback is invoked at most
        // once and one registered meanwhile is kept.
        val callback = rewardedClosedCallback
        rewardedClosedCallback = null
        callRewardedClosedCallback(rewarded, callback)
    }

    /**
     * Takes the callback as a parameter rather than reading the field, so notifyRewardedClosed can
     * clear the field first.
     */
    suspend fun callRewardedClosedCallback(rewarded: Boolean, callback: SayKitRewardedClosedCallback?) {
        logger.write("[AdsManager][callRewardedClosedCallback] rewarded=$rewarded")
        withContext(dispatchers.main) {
            callback?.onRewardedClosed(rewarded)
        }
    }

    suspend fun callRewardedDisplayedCallback(json: String) {
        logger.write("[AdsManager][callRewardedDisplayedCallback] json=$json")
        withContext(dispatchers.main) {
            rewardedDisplayedCallback?.onRewardedDisplayed(json)
        }
    }

    suspend fun callInterstitialRevenuePaidCallback(json: String) {
        logger.write("[AdsManager][callInterstitialRevenuePaidCallback] json=$json")
        withContext(dispatchers.main) {
            interstitialRevenuePaidCallback?.onInterstitialRevenuePaid(json)
        }
    }

    suspend fun callRewardedRevenuePaidCallback(json: String) {
        logger.write("[AdsManager][callRewardedRevenuePaidCallback] json=$json")
        withContext(dispatchers.main) {
            rewardedRevenuePaidCallback?.onRewardedRevenuePaid(json)
        }
    }

    /**
     * Read-only twin of showInterstitial's gates: it has the same checks and placement
     * normalisation but no overlap tracking, no one-unit throttle and no side effects.
     */
    fun canShowInterstitial(placement: String?, bonus: Int): Boolean {
        if (!initializedState.value) {
            return false
        }
        // Null and blank placements get fixed names, so the skip rules and throttled logs always
        // have a non-empty key.
        val place = if (placement == null) {
            "ad_interstitial_null"
        } else {
            placement.trim().let { if (it.isEmpty()) "ad_interstitial_empty" else it }
        }
        if (bannerManager.isShowing) {
            return false
        }
        if (shouldSkipPlacement(place, false, bonus)) {
            return false
        }
        if (!isMemoryCheckPassed(true)) {
            return false
        }
        return isInterstitialReady
    }

    // Ad revenue tracking
    fun trackAdRevenue(type: String, appState: Int, adData: AdData, rewardReason: RewardReason?) {
        val revenue = adData.ad.revenue.toFloat()
        if (Config.get().runtime.disable_fb_purchase_manager != 1
            && Config.get().runtime.fb_purchase_ads_revenue == 1
            && revenue > 0) {
            // In session mode revenue accumulates and the running total is logged; otherwise each
            // impression is logged as its own USD purchase.
            if (Config.get().runtime.fb_purchase_ads_revenue_session > 0) {
                FbPurchase.sessionRevenue += revenue
                FbEvents.logRevenue(FbPurchase.sessionRevenue, FbPurchase.revenueKey)
            } else {
                Revenue.logPurchase(revenue, "USD")
            }
        }
        val revenueEvent = RevenueEvent(type, appState)
        if (Config.get().runtime.disable_imp_manager == 0) {
            // Impression handling runs asynchronously on the revenue scope, so it may finish after
            // this method returns.
            ServiceLocator.revenueScope.value.launch {
                ImpressionManager.onRevenue(revenueEvent, revenue)
            }
        }
        val adType = if (type == "i") AdType.Interstitial else AdType.Rewarded
        val inGroupCount = if (type == "i") adsStore.interstitialCount else adsStore.rewardedCount
        val globalCount = if (type == "i") adsStore.interstitialTotal else adsStore.rewardedTotal
        adsState.trackImpression(adType, adData, rewardReason?.key, inGroupCount, globalCount)
    }

    /**
     * Counts an impression toward the group's skip period. The stored time is when the current
     * period ends. Example: duration 600, stored 900 and now 1000 means the period ended, so the
     * new end is 1600 and the count becomes 1; a call at 1200 then raises it to 2.
     */
    fun updateImpressionCounters(placement: String?) {
        val place = Config.get().findAdsPlace(placement) ?: return
        val group = Config.get().findAdsGroup(place.group) ?: return
        val now = TimeSource.now()
        // Also restarts the group's force_impression_every cycle in shouldSkipAd.
        groupImpressionCounts[group.group] = 0
        val startTime = ImpressionStore.times[group.group] ?: 0
        val count = ImpressionStore.counts[group.group] ?: 0
        var newCount = count
        // A finished skip period starts a new one and resets its counter
        if (startTime < now) {
            // The stored maps are copied and reassigned rather than changed in place.
            val newTimes = ImpressionStore.times.toMutableMap()
            newTimes[group.group] = group.skip_period_duration + now
            ImpressionStore.times = newTimes
            newCount = 0
        }
        newCount = (newCount + 1).coerceAtLeast(1)
        val newCounts = ImpressionStore.counts.toMutableMap()
        newCounts[group.group] = newCount
        ImpressionStore.counts = newCounts
    }

    fun shouldSkipPlacement(placement: String, isRewarded: Boolean, bonus: Int): Boolean {
        if (!settingsProvider.isLoaded) {
            return false
        }
        var place = Config.get().findAdsPlace(placement)
        if (place == null) {
            logAdEventThrottled(placement, "ads_place_not_found", null)
            place = AdsPlace()
            val status: String
            if (isRewarded) {
                place.type = "rewarded"
                status = STATUS_ALWAYS
            } else {
                place.type = "interstitial"
                status = STATUS_SKIP
            }
            place.status = status
            place.place = placement
            place.group = "default"
        }
        if (place.status == STATUS_OFF) {
            logAdEventThrottled(placement, "ads_off", null)
            return true
        }
        if (place.status == STATUS_ALWAYS) {
            return false
        }
        if (place.status == STATUS_SKIP) {
            val state = adsState
            val overrides = synchronized(state.lock) { state.skipOverrides }
            var group = settingsProvider.settings.findAdsGroup(place.group)
            // Remote overrides replace the skip values on a copy of the group
            if (overrides.afterFirstAppStart != null || overrides.afterStart != null ||
                overrides.afterInterstitial != null || overrides.afterRewarded != null) {
                group = group?.copy() ?: AdsGroup()
                group.skip_after_first_app_start = overrides.afterFirstAppStart ?: 0
                group.skip_after_start = overrides.afterStart ?: 0
                group.skip_after_interstitial = overrides.afterInterstitial ?: 0
                group.skip_after_rewarded = overrides.afterRewarded ?: 0
            }
            // With no overrides, a group name that does not resolve skips the ad.
            if (group == null) {
                logAdEventThrottled(place.group, "ads_group_not_found", null)
                return true
            }
            return shouldSkipAd(group, placement, bonus)
        }
        return true
    }

    /**
     * Returns true to skip. A null placement only suppresses the throttled log events; the
     * decision is unchanged.
     */
    fun shouldSkipAd(group: AdsGroup, placement: String?, bonus: Int): Boolean {
        val config = ServiceLocator.configProvider.value.config
        val settings = settingsProvider.settings
        if (config.enableSmartInterstitials && settings.runtime.disable_smart == 0) {
            if (group.smart == 1
                && bannerManager.isSmartAllowed) {
                val adsSettings = settings.ads_settings
                val smartState = ServiceLocator.smartState.value
                val smartTime = synchronized(smartState) {
                    smartState.refresh()
                    smartState.elapsed
                }
                // Smart interstitials hold ads back until the smart timer reaches
                // smart_interstitial_delay, and only during the first
                // smart_interstitial_max_sessions sessions.
                if (smartTime.inWholeSeconds < adsSettings.smart_interstitial_delay &&
                    bannerManager.sessionNumber <= adsSettings.smart_interstitial_max_sessions) {
                    if (placement != null) {
                        logAdEventThrottled(placement, "ads_skip_smart", null)
                    }
                    return true
                }
            }
        }
        val currentTime = TimeSource.now()
        val timeSinceStart = currentTime - appStartTime

        // The first session uses skip_after_first_app_start only until the start rule has been
        // passed once, which sets Events.skipStartLogged.
        val skipAfterStart = if (bannerManager.sessionNumber <= 1 && group.skip_after_first_app_start > 0 && !Events.skipStartLogged) {
            Logger.instance().write("AdsManager.GetSkipAfterStart: skip_after_first_app_start.")
            group.skip_after_first_app_start
        } else {
            group.skip_after_start
        }

        // Bonus shortens every wait. For example, with skip_after_start 30 and bonus 10, 20 units
        // after start is still skipped, while 21 passes.
        if (timeSinceStart <= skipAfterStart - bonus) {
            if (placement != null) {
                logAdEventThrottled(placement, "ads_skip_start", null)
            }
            return true
        }

        // Runs once, on the first check that gets past the start rule, even if a later rule still
        // skips the ad.
        if (!Events.skipStartLogged) {
            Events.skipStartLogged = true
            FbEvents.logSession(Events.sessionCounter, 1)

            val sessionNumber = bannerManager.sessionNumber
            if (sessionNumber <= 1 && group.skip_after_first_app_start > 0 && placement != null) {
                analytics.track("sk_first_inter_shown", value = group.skip_after_first_app_start, subValue = sessionNumber)
            }
        }

        // The counter rises at most once per call spaced more than one unit apart. With
        // force_impression_every 3, counts 1 and 2 fall through to the rules below, while 3 forces
        // a show that bypasses the interval and period limits.
        if (group.force_impression_every > 0) {
            var groupImpressionCount = groupImpressionCounts[group.group] ?: 0
            val lastImpressionTime = groupImpressionTimes[group.group] ?: 0
            if (currentTime - lastImpressionTime > 1) {
                groupImpressionCount++
                groupImpressionCounts[group.group] = groupImpressionCount
                groupImpressionTimes[group.group] = currentTime
            }
            if (groupImpressionCount % group.force_impression_every == 0) {
                if (placement != null) {
                    logAdEventThrottled(placement, "ads_force_impression", null)
                }
                return false
            }
        }

        // Both intervals must have elapsed. For example, with skip_after_interstitial 60 and bonus
        // 0, an interstitial shown at 100 still blocks at 150.
        if (currentTime - lastInterstitialShowTime > group.skip_after_interstitial - bonus &&
            currentTime - lastRewardedShowTime > group.skip_after_rewarded - bonus) {
            if (group.skip_period_duration > 0) {
                val startTime = ImpressionStore.times[group.group] ?: 0
                val count = ImpressionStore.counts[group.group] ?: 0
                // Within a running period, reaching skip_period_limit impressions blocks further
                // ads until the period ends.
                if (startTime >= currentTime && count >= group.skip_period_limit) {
                    if (placement != null) {
                        logAdEventThrottled(placement, "ads_skip_period", null)
                    }
                    return true
                }
            }
            return false
        } else {
            if (placement != null) {
                logAdEventThrottled(placement, "ads_skip", null)
            }
            return true
        }
    }

    /**
     * Returns true once a show is launched, not when it finishes. The overlap check only tracks an
     * error and does not block.
     */
    fun showInterstitial(placement: String?, bonus: Int, callback: SayKitInterstitialClosedCallback?): Boolean {
        if (!initializedState.value) {
            return false
        }
        if (!Flag.isOn(settingsProvider.settings.runtime.disable_ad_overlap_check)) {
            when (currentAdType) {
                AdType.Interstitial ->
                    analytics.track("sk_error", extra = "Interstitial ad is showing now", tag = "Interstitial")
                AdType.Rewarded ->
                    analytics.track("sk_error", extra = "Rewarded ad is showing now", tag = "Interstitial")
                AdType.None -> {}
            }
        }
        val place = if (placement == null) {
            "ad_interstitial_null"
        } else {
            placement.trim().let { if (it.isEmpty()) "ad_interstitial_empty" else it }
        }
        if (bannerManager.isShowing) {
            return false
        }
        if (shouldSkipPlacement(place, false, bonus)) {
            return false
        }
        if (!isMemoryCheckPassed(true)) {
            return false
        }
        if (isInterstitialReady) {
            // Ignores repeated show requests within one second
            if (TimeSource.now() - lastInterstitialAttemptTime <= 1) {
                return false
            }
            currentAdType = AdType.Interstitial
            lastInterstitialAttemptTime = TimeSource.now()
            adsFreeMemoryCount = memoryChecker.freeMemoryCount()
            // Ad details are read before the show is launched, for the network name used by
            // trackActivity and the logged tag.
            val adData = interstitialLoader.peek(false)?.first
            interstitialNetworkName = adData?.ad?.networkName ?: ""
            val adJson = adData?.ad?.let {
                AdInfo.toJson(it, waterfall = adData.waterfall, loadTime = adData.loadTime, tags = revenueList,
                    unitId = adData.unitId, source = adData.source)
            }
            logAdEventThrottled(place, "interstitial_tag", adJson)
            // The close watcher is launched before the show so it is waiting when the ad closes
            // and can report back through the callback.
            ServiceLocator.adsScope.value.launch {
                InterstitialCloseWatcher.await(callback, place)
            }
            if (!ServiceLocator.configProvider.value.config.disableInterstitial) {
                maxLoader.scope.launch { maxLoader.showInterstitial(place, false) }
            }
            return true
        }
        logAdEventThrottled(place, "interstitial_not_loaded", null)
        return false
    }

    /**
     * Value is 0 when every ad came from the pre-loader, which includes an empty list, and 1
     * otherwise. Extra is null when there are no ads.
     */
    fun reportRevenueList(eventName: String, ads: List<AdData>, isInterstitialPlaced: Boolean) {
        val allPreloaded = ads.all { it.isPreloaded() }
        val list = ads.ifEmpty { null }
        val data = ads.map {
            AdInfo.toJson(it.ad, waterfall = it.waterfall, loadTime = it.loadTime, unitId = it.unitId, source = it.source)
        }
        val adsJson = list?.let { JsonHelper.toJson(data, StringListTypeToken().type) }
        analytics.track(eventName, value = if (allPreloaded) 0 else 1, subValue = if (isInterstitialPlaced) 1 else 0, extra = adsJson)
    }

    // Sends an event at most once per 15 seconds for each placement and event pair
    fun logAdEventThrottled(placement: String?, eventName: String, extra: String?) {
        // A null placement becomes the text "null" in the key. The timestamp is refreshed only
        // when an event is sent, so suppressed calls do not extend the window.
        val key = "${placement}_$eventName"
        val lastTime = placementReportTimes[key]
        if (lastTime == null || TimeSource.now() - lastTime >= 15) {
            placementReportTimes[key] = TimeSource.now()
            Events.send(eventName, data = placement, extra = extra)
        }
    }
}
