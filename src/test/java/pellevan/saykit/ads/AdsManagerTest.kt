/*
 * Checks the ads manager as a game sees it: startup loading, unit id parsing, the load watchdog
 * and its retry backoff, placement skip rules, readiness checks, show and close callbacks, revenue
 * tracking and event throttling. Before each test the manager's static fields, stores, config, ads
 * state and banner state are reset as in a new process. The kit is then started and the start time
 * is moved 1000 seconds back. Events are counted from log lines written under the logger's tag,
 * and the paused main looper is advanced by hand with idle.
 */
package pellevan.saykit.ads

import android.app.ActivityManager
import android.net.ConnectivityManager
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import pellevan.saykit.SayKit
import pellevan.saykit.SayKitAdShownCallback
import pellevan.saykit.SayKitBannerDisplayedCallback
import pellevan.saykit.SayKitInterstitialClosedCallback
import pellevan.saykit.SayKitRewardedClosedCallback

@RunWith(RobolectricTestRunner::class)
class AdsManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Getters rather than fields, so each access reads the instance the locator currently holds,
     * including the config replaced in start.
     */
    private val settings get() = ServiceLocator.settingsProvider.value.settings
    private val config get() = ServiceLocator.configProvider.value.config
    private val banner get() = ServiceLocator.bannerManager.value
    private val now get() = TimeSource.now()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The trailing space in the prefix keeps a name from matching a longer one, so ads_skip does
     * not count ads_skip_start lines.
     */
    private fun sent(event: String) = ShadowLog.getLogsForTag(Logger.TAG).count { it.msg.startsWith("event $event ") }

    /**
     * Every place built here is an interstitial in group g unless another group is given.
     */
    private fun place(name: String, status: String, group: String = "g") =
        AdsPlace().apply { place = name; type = "interstitial"; this.status = status; this.group = group }

    /** Sets the units of both full-screen formats, as a new init does; null leaves the format without units. */
    private fun units(interstitial: String?, rewarded: String?) {
        // Only the main interstitial id and the rewarded list are filled; every other slot is
        // cleared, so no unit from the default settings stays. A rewarded unit also gets a pre
        // unit named with a -pre suffix.
        settings.ads_settings.apply {
            maxsdk_interstitial_id = interstitial
            maxsdk_interstitial_ids = null
            maxsdk_interstitial_post_id = null
            maxsdk_interstitial_pre_id = null
            maxsdk_rewarded_id = null
            maxsdk_rewarded_ids = listOfNotNull(rewarded)
            maxsdk_rewarded_post_id = null
            maxsdk_rewarded_pre_id = rewarded?.let { "$it-pre" }
        }
        // Init runs on the ads scope, and idle(0) lets it finish before the caller goes on.
        ServiceLocator.adsScope.value.launch { AdsManager.initRoutine() }
        idle(0)
    }

    /** Starts the ads as the game does, from the state of a new process, then leaves the start window. */
    @Before
    fun start() {
        with(AdsManager) {
            // AdsManager keeps its state across tests, so every timestamp, counter, map and the
            // retry delay is put back to its starting value.
            initializedState.value = false
            lastInterstitialShowTime = 0
            lastRewardedShowTime = 0
            lastInterstitialAttemptTime = 0
            lastInterstitialCheckTime = 0
            lastRewardedCheckTime = 0
            currentAdType = AdType.None
            interstitialRewardCount = 0
            placementReportTimes.clear()
            groupImpressionCounts.clear()
            groupImpressionTimes.clear()
            cleanDelayValue()
        }
        // Reset so the one ads_skip_start log per process can be counted again.
        Events.skipStartLogged = false
        ImpressionStore.times = emptyMap()
        ImpressionStore.counts = emptyMap()
        ServiceLocator.configProvider.value.config = AppConfig()
        ServiceLocator.adsState.value.apply { skipOverrides = SkipOverrides(); isLive = false }
        banner.isShowing = false
        ServiceLocator.bannerStartup.value.isReady.value = false
        SayKit.start(app)
        idle(0)
        // Set last, 1000 s in the past, so no start window used here applies unless a test moves
        // it.
        AdsManager.appStartTime = now - 1000
    }

    @Test
    fun startLoadsTheSettingsKeepsAdsLoadedAndShowsTheBannerAfterTenSeconds() {
        val banners = mutableListOf<String>()
        AdsManager.bannerDisplayedCallback = SayKitBannerDisplayedCallback { banners += it }
        // After start the settings are loaded, init has run, and the default settings give two
        // interstitial units in this order.
        assertTrue(ServiceLocator.settingsProvider.value.isLoaded)
        assertTrue(AdsManager.initializedState.value)
        assertEquals(listOf("interstitial-main", "interstitial-second"), MaxLoader.interstitialLoader().ads.map { it.adUnitId })
        // After 1 s both formats are ready and each was fetched once. No banner has appeared yet;
        // one appears once 10 s have passed.
        idle(1_000)
        assertTrue(AdsManager.isInterstitialReady)
        assertTrue(AdsManager.isRewardedReady)
        assertEquals(1, sent("interstitial_fetch"))
        assertEquals(1, sent("rewarded_fetch"))
        assertTrue(banners.isEmpty())
        idle(9_000)
        assertEquals(1, banners.size)
    }

    @Test
    fun initTrimsUnitIdsOrReportsTheMediationErrorWhenTheSdkIsOff() {
        // A blank main id is dropped. List entries are trimmed, and empty or null ones are
        // removed, which leaves a and b in order.
        settings.ads_settings.maxsdk_interstitial_id = "  "
        settings.ads_settings.maxsdk_interstitial_ids = listOf(" a ", "", null, "b")
        ServiceLocator.adsScope.value.launch { AdsManager.initRoutine() }
        idle(0)
        assertEquals(listOf("a", "b"), MaxLoader.interstitialLoader().ads.map { it.adUnitId })

        // With mediation off, init leaves the interstitial loader without units and logs
        // sk_mediation_error once.
        settings.ads_settings.maxsdk_enabled = 0
        ServiceLocator.adsScope.value.launch { AdsManager.initRoutine() }
        idle(0)
        assertTrue(MaxLoader.interstitialLoader().ads.isEmpty())
        assertEquals(1, sent("sk_mediation_error"))
    }

    @Test
    fun loadFailuresBackOffTheWatchdogUpToTenSecondsAndALoadResetsIt() {
        // Each failure adds a step that doubles, starting at 0.25 s. Adding 0.5, 1, 2 and 4 gives
        // 7.75, and the next value, 15.75, is capped at 10.
        val delays = List(7) { AdsManager.incrementDelayValue(); AdsManager.retryDelaySeconds }
        assertEquals(listOf(0.25, 0.75, 1.75, 3.75, 7.75, 10.0, 10.0), delays)

        AdsManager.cleanDelayValue()
        units("a", null)
        val manager = app.getSystemService(ConnectivityManager::class.java)
        @Suppress("DEPRECATION")
        val info = manager.activeNetworkInfo
        // With no active network, the pending fetch made on the next watchdog pass leaves the
        // delay at 0.25. A check time of 0 makes that pass due at once.
        shadowOf(manager).setActiveNetworkInfo(null)
        AdsManager.interstitialFetchPending = true
        AdsManager.lastInterstitialCheckTime = 0
        idle(1_000)
        assertEquals(0.25, AdsManager.retryDelaySeconds, 0.0)
        shadowOf(manager).setActiveNetworkInfo(info)
        AdsManager.interstitialFetchPending = true
        AdsManager.lastInterstitialCheckTime = 0
        // With the network back, the delay read 11 s later is 0.5.
        idle(11_000)
        assertEquals(0.5, AdsManager.retryDelaySeconds, 0.0)
    }

    @Test
    fun watchdogHoldsTheInterstitialFetchWhileTheBannerIsShowingAndFetchesOnceASecond() {
        // The startup fetch has already happened here, so it is the first of the two fetch events
        // counted at the end.
        idle(1_000)
        // While the banner is showing, a pending fetch stays pending even though the last check
        // was 5 s ago.
        banner.isShowing = true
        AdsManager.interstitialFetchPending = true
        AdsManager.lastInterstitialCheckTime = now - 5
        idle(1_000)
        assertTrue(AdsManager.interstitialFetchPending)
        banner.isShowing = false
        // A check time in the future holds the fetch; a check time one second back lets it run,
        // which clears the flag.
        AdsManager.lastInterstitialCheckTime = now + 1
        idle(1_000)
        assertTrue(AdsManager.interstitialFetchPending)
        AdsManager.lastInterstitialCheckTime = now - 1
        idle(1_000)
        assertFalse(AdsManager.interstitialFetchPending)
        assertEquals(2, sent("interstitial_fetch"))
    }

    @Test
    fun shownInterstitialIsCountedAndItsCloseReachesTheGame() {
        var closed = 0
        idle(1_000)
        // The first show returns true, and a second call right after returns false. The close
        // callback runs only at idle(0), so it is delivered through the main looper.
        assertTrue(AdsManager.showInterstitial("level_end", 100, SayKitInterstitialClosedCallback { closed++ }))
        assertFalse(AdsManager.showInterstitial("level_end", 100, null))
        idle(0)
        assertEquals(1, closed)
        // One show raises the session and total counts to 1 and records one impression for the
        // default group. It also stamps the show time with now and puts the ad type back to None
        // once closed.
        assertEquals(1, ServiceLocator.adsStore.value.interstitialCount)
        assertEquals(1, ServiceLocator.adsStore.value.interstitialTotal)
        assertEquals(1, ImpressionStore.counts["default"])
        assertTrue(now - AdsManager.lastInterstitialShowTime <= 1)
        assertEquals(AdType.None, AdsManager.currentAdType)
    }

    @Test
    fun placementStatusDecidesTheSkip() {
        // A place set to off is skipped and one set to always is never skipped. The odd and lost
        // places, whose groups are not in ads_groups, are skipped too.
        settings.ads_places = listOf(place("off", "off"), place("always", "always"), place("odd", "later"), place("lost", "skip", "none"))
        settings.ads_groups = listOf(AdsGroup("default"))
        assertTrue(AdsManager.shouldSkipPlacement("off", false, 0))
        assertFalse(AdsManager.shouldSkipPlacement("always", false, 0))
        assertTrue(AdsManager.shouldSkipPlacement("odd", false, 0))
        assertTrue(AdsManager.shouldSkipPlacement("lost", false, 0))
        // A place missing from the list is judged by the default group. That group has no windows
        // at first, so the place shows. Once the group has a 60 s start window and the app has
        // just started, the place is skipped.
        assertFalse(AdsManager.shouldSkipPlacement("unknown", true, 0))
        assertFalse(AdsManager.shouldSkipPlacement("unknown", false, 0))
        settings.ads_groups = listOf(AdsGroup("default", skip_after_start = 60))
        AdsManager.appStartTime = now
        assertTrue(AdsManager.shouldSkipPlacement("unknown", false, 0))
        // While the settings are not loaded, nothing is skipped, not even a place set to off.
        ServiceLocator.settingsProvider.value.isLoaded = false
        assertFalse(AdsManager.shouldSkipPlacement("off", false, 0))
    }

    @Test
    fun startWindowAndGapsAfterTheLastAdsSkip() {
        // The app started 40 s ago, inside the 60 s start window, so the call skips. Passing 25 as
        // the last argument turns the same call into a show. ads_skip_start is logged once.
        val group = AdsGroup("g", skip_after_start = 60, skip_after_interstitial = 30, skip_after_rewarded = 10)
        AdsManager.appStartTime = now - 40
        assertTrue(AdsManager.shouldSkipAd(group, "p", 0))
        assertFalse(AdsManager.shouldSkipAd(group, "p", 25))
        assertEquals(1, sent("ads_skip_start"))

        AdsManager.appStartTime = now - 100
        // The interstitial gap is 30 s, so a show 29 s ago skips and one 31 s ago does not. A
        // rewarded show 5 s ago, inside its 10 s gap, skips again. The two gap skips for place p
        // log ads_skip only once.
        AdsManager.lastInterstitialShowTime = now - 29
        assertTrue(AdsManager.shouldSkipAd(group, "p", 0))
        AdsManager.lastInterstitialShowTime = now - 31
        assertFalse(AdsManager.shouldSkipAd(group, "p", 0))
        AdsManager.lastRewardedShowTime = now - 5
        assertTrue(AdsManager.shouldSkipAd(group, "p", 0))
        assertEquals(1, sent("ads_skip"))
    }

    @Test
    fun firstAppStartUsesItsOwnWindowUntilTheWindowIsPassed() {
        // In the first session the 120 s first-start window applies, so a start 60 s ago skips. In
        // session 2 only the 10 s start window counts, so the call shows. Going back to session 1
        // does not bring the first window back, and fb_session is logged once.
        val group = AdsGroup("g", skip_after_first_app_start = 120, skip_after_start = 10)
        AdsManager.appStartTime = now - 60
        assertTrue(AdsManager.shouldSkipAd(group, "p", 0))
        banner.sessionNumber = 2
        assertFalse(AdsManager.shouldSkipAd(group, "p", 0))
        banner.sessionNumber = 1
        assertFalse(AdsManager.shouldSkipAd(group, "p", 0))
        assertEquals(1, sent("fb_session"))
    }

    @Test
    fun forcedImpressionsAndTheSkipPeriodLimit() {
        // With the last interstitial just now and a 1000 s gap, both calls skip. A group
        // impression time 2 back, matching force_impression_every, turns the next call into a show
        // despite the gap.
        val group = AdsGroup("g", skip_after_interstitial = 1000, force_impression_every = 2)
        AdsManager.lastInterstitialShowTime = now
        assertTrue(AdsManager.shouldSkipAd(group, "p", 0))
        assertTrue(AdsManager.shouldSkipAd(group, "p", 0))
        AdsManager.groupImpressionTimes["g"] = now - 2
        assertFalse(AdsManager.shouldSkipAd(group, "p", 0))

        val period = AdsGroup("h", skip_period_duration = 600, skip_period_limit = 2)
        AdsManager.lastInterstitialShowTime = 0
        settings.ads_places = listOf(place("p", "skip", "h"))
        settings.ads_groups = listOf(period)
        // Each counted impression keeps a period end 600 s ahead, allowing 599 for a clock tick,
        // and raises the group's count. One impression still shows; two reach the limit and skip.
        AdsManager.updateImpressionCounters("p")
        assertTrue(ImpressionStore.times["h"]!! - now in 599..600)
        assertFalse(AdsManager.shouldSkipAd(period, "p", 0))
        AdsManager.updateImpressionCounters("p")
        assertEquals(2, ImpressionStore.counts["h"])
        assertTrue(AdsManager.shouldSkipAd(period, "p", 0))
        // Once the period end has passed, the limit no longer holds, and the next impression
        // starts the count again at 1.
        ImpressionStore.times = mapOf("h" to now - 1)
        assertFalse(AdsManager.shouldSkipAd(period, "p", 0))
        AdsManager.updateImpressionCounters("p")
        assertEquals(1, ImpressionStore.counts["h"])
    }

    @Test
    fun smartSkipAndRemoteOverrides() {
        // The smart group skips only when the remote config enables smart interstitials. It also
        // skips only within smart_interstitial_max_sessions, so session 2 with a maximum of 1
        // shows.
        val smart = AdsGroup("g", smart = 1)
        settings.ads_settings.smart_interstitial_delay = 60
        settings.ads_settings.smart_interstitial_max_sessions = 1
        assertFalse(AdsManager.shouldSkipAd(smart, "p", 0))
        config.enableSmartInterstitials = true
        assertTrue(AdsManager.shouldSkipAd(smart, "p", 0))
        banner.sessionNumber = 2
        assertFalse(AdsManager.shouldSkipAd(smart, "p", 0))

        settings.ads_places = listOf(place("p", "skip"))
        // The app started 10 s ago, inside the 1000 s start window, so p is skipped. Once a skip
        // override is set in the ads state, the same place shows.
        settings.ads_groups = listOf(AdsGroup("g", skip_after_start = 1000, skip_after_rewarded = 1000))
        AdsManager.appStartTime = now - 10
        assertTrue(AdsManager.shouldSkipPlacement("p", false, 0))
        ServiceLocator.adsState.value.skipOverrides = SkipOverrides(afterInterstitial = 5)
        assertFalse(AdsManager.shouldSkipPlacement("p", false, 0))
    }

    @Test
    fun canShowInterstitialNeedsInitBannerMemoryAndAReadyAd() {
        idle(1_000)
        // A ready interstitial can show after 1 s, but not while the banner is showing.
        assertTrue(AdsManager.canShowInterstitial("level_end", 100))
        banner.isShowing = true
        assertFalse(AdsManager.canShowInterstitial("level_end", 100))
        banner.isShowing = false

        // With the memory check on and ads_free_memory_count at 3, 250 MB of free memory refuses
        // the show and logs interstitial_memory_skip once. 400 MB lets it through.
        settings.runtime.ads_free_memory_check_enabled = 1
        settings.runtime.ads_free_memory_count = 3
        val memory = ActivityManager.MemoryInfo().apply { availMem = 250L * 1024 * 1024 }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        assertFalse(AdsManager.canShowInterstitial("level_end", 100))
        assertEquals(1, sent("interstitial_memory_skip"))
        memory.availMem = 400L * 1024 * 1024
        assertTrue(AdsManager.canShowInterstitial("level_end", 100))

        // Without init, the show is refused whatever else holds.
        AdsManager.initializedState.value = false
        assertFalse(AdsManager.canShowInterstitial("level_end", 100))
    }

    @Test
    fun showWhileAnAdIsOnScreenIsReportedAndGoesOn() {
        idle(1_000)
        // A show requested while a rewarded ad is on screen logs sk_error and still goes ahead.
        // The padded place name is accepted.
        AdsManager.currentAdType = AdType.Rewarded
        assertTrue(AdsManager.showInterstitial(" level_end ", 100, null))
        assertEquals(1, sent("sk_error"))
        // An empty place name is refused and logs ads_place_not_found.
        assertFalse(AdsManager.showInterstitial("", 0, null))
        assertEquals(1, sent("ads_place_not_found"))
    }

    @Test
    fun bannerShowsOnlyWhenItsConditionsHold() {
        var shown = 0
        AdsManager.bannerDisplayedCallback = SayKitBannerDisplayedCallback { shown++ }
        // Before the banner startup has begun, no banner shows, and right after it begins none
        // shows either.
        AdsManager.tryShowBanner()
        idle(0)
        assertEquals(0, shown)
        ServiceLocator.bannerStartup.value.start()
        AdsManager.tryShowBanner()
        idle(0)
        assertEquals(0, shown)
        // The counter is reset because, as the first test shows, the banner can appear on its own
        // once 10 s have passed.
        idle(10_000)
        shown = 0
        // Either the remote disableBanner flag or banner_disabled in the settings blocks the
        // banner; once both are off it shows.
        config.disableBanner = true
        AdsManager.tryShowBanner()
        config.disableBanner = false
        settings.ads_settings.banner_disabled = 1
        AdsManager.tryShowBanner()
        idle(0)
        assertEquals(0, shown)
        settings.ads_settings.banner_disabled = 0
        AdsManager.tryShowBanner()
        idle(0)
        assertEquals(1, shown)
        // With the startup not ready but automatic banner timeouts disabled in the config, a new
        // init shows the banner again.
        ServiceLocator.bannerStartup.value.isReady.value = false
        config.disableAutoBannerTimeouts = true
        ServiceLocator.adsScope.value.launch { AdsManager.initRoutine() }
        idle(0)
        assertEquals(2, shown)
    }

    @Test
    fun rewardedReadinessWaitsForPreBiddingOnlyForThePreLoader() {
        // One rewarded unit r plus its pre unit r-pre; showing the loaded regular unit uses it up.
        units(null, "r")
        MaxLoader.loadRewarded()
        idle(0)
        MaxLoader.rewardedLoader().ads.single().showAd(null)
        idle(0)
        val loader = MaxLoader.rewardedLoader()
        // After that, readiness waits on the loader's pre-bidding flag, unless pre_bidding_await
        // is 0, which drops the wait.
        loader.preBiddingDone = false
        assertFalse(AdsManager.isRewardedReady)
        loader.preBiddingDone = true
        assertTrue(AdsManager.isRewardedReady)
        loader.preBiddingDone = false
        settings.ads_settings.pre_bidding_await = 0
        assertTrue(AdsManager.isRewardedReady)
    }

    @Test
    fun failedRewardedShowNotifiesTheGameOnceAndMarksARefetch() {
        idle(1_000)
        val results = mutableListOf<Boolean>()
        AdsManager.rewardedClosedCallback = SayKitRewardedClosedCallback { results += it }
        AdsManager.rewardedFetchPending = false
        // The failure is reported for a preloaded unit while no refetch is pending.
        val preloaded = MaxLoader.rewardedLoader().loadedAds().first { it.isPreloaded() }
        ServiceLocator.adsScope.value.launch {
            AdsManager.onRewardedShowFailed(MaxError(-2, "failed"), preloaded)
            // The game receives only the false from the failed show; the close reported after it
            // is dropped. The failure logs rewarded_failed once and sets both the refetch flags.
            AdsManager.notifyRewardedClosed(true)
        }
        idle(0)
        assertEquals(listOf(false), results)
        assertEquals(1, sent("rewarded_failed"))
        assertTrue(AdsManager.rewardedFetchPending)
        assertTrue(AdsManager.rewardedFetchFlag)
        AdsManager.rewardedClosedCallback = SayKitRewardedClosedCallback { results += it }
        // Two close reports for the same callback reach it once. The value is delivered on the
        // main looper, so it lands only at idle(0).
        CoroutineScope(Dispatchers.Unconfined).launch { AdsManager.notifyRewardedClosed(true) }
        CoroutineScope(Dispatchers.Unconfined).launch { AdsManager.notifyRewardedClosed(true) }
        val next = mutableListOf<Boolean>()
        // Replacing the callback before idle does not redirect the earlier reports, so the new
        // callback receives only the later close.
        AdsManager.rewardedClosedCallback = SayKitRewardedClosedCallback { next += it }
        idle(0)
        assertEquals(listOf(false, true), results)
        ServiceLocator.adsScope.value.launch { AdsManager.notifyRewardedClosed(false) }
        idle(0)
        assertEquals(listOf(false), next)
    }

    @Test
    fun interstitialRewardDecision() {
        settings.ads_settings.interstitial_reward_enabled = 1
        settings.ads_settings.interstitial_reward_times = 2
        units(null, null)
        // With reward enabled and no units, there is nothing to reward. With only an interstitial
        // loaded, the reason is RewardedNoFill.
        assertEquals(RewardDecision.NoReward, AdsManager.getInterstitialRewardDecision())
        units("i", null)
        MaxLoader.loadInterstitial()
        idle(0)
        assertEquals(RewardDecision.Show(RewardReason.RewardedNoFill), AdsManager.getInterstitialRewardDecision())
        units("i", "r")
        MaxLoader.loadInterstitial()
        MaxLoader.loadRewarded()
        idle(0)
        // With both formats loaded there is no reward until the interstitial reports a load with
        // revenue 0.5, which makes the interstitial win.
        assertEquals(RewardDecision.NoReward, AdsManager.getInterstitialRewardDecision())
        val unit = MaxLoader.interstitialLoader().ads.first()
        unit.listener!!.onAdLoaded(MaxAd(unit.adUnitId, "INTER", revenue = 0.5))
        assertEquals(RewardDecision.Show(RewardReason.InterstitialWins), AdsManager.getInterstitialRewardDecision())
        // Two rewards already given meet interstitial_reward_times of 2, so the decision is
        // NoReward.
        AdsManager.interstitialRewardCount = 2
        assertEquals(RewardDecision.NoReward, AdsManager.getInterstitialRewardDecision())
        // With times at 0 the count of 2 no longer blocks, and a live ads state gives LiveReplace.
        // Turning reward off gives NoReward again.
        settings.ads_settings.interstitial_reward_times = 0
        ServiceLocator.adsState.value.isLive = true
        assertEquals(RewardDecision.Show(RewardReason.LiveReplace), AdsManager.getInterstitialRewardDecision())
        settings.ads_settings.interstitial_reward_enabled = 0
        assertEquals(RewardDecision.NoReward, AdsManager.getInterstitialRewardDecision())
    }

    @Test
    fun popupTypeComesFromThePlacementsGroup() {
        // Place p takes show_popup 2 from group g. Place q, whose group is not in ads_groups,
        // gives Enabled(0), and a place missing from the list gives Disabled.
        settings.ads_places = listOf(place("p", "skip"), place("q", "skip", "none"))
        settings.ads_groups = listOf(AdsGroup("g", show_popup = 2))
        assertEquals(PopupType.Enabled(2), AdsManager.getPopupType("p"))
        assertEquals(PopupType.Enabled(0), AdsManager.getPopupType("q"))
        assertEquals(PopupType.Disabled, AdsManager.getPopupType("x"))
    }

    @Test
    fun activityIsTrackedAsTheAdOnScreenOrTheGame() {
        val tracker = ServiceLocator.activityTracker.value
        AdsManager.interstitialNetworkName = "net"
        AdsManager.currentAdType = AdType.Interstitial
        // Tracking with true while an interstitial is on screen records its network name. Tracking
        // with false records a game state whose value is 3. Each call logs one activity event.
        AdsManager.trackActivity(true)
        assertEquals("net", (tracker.state as InterstitialActivityState).network)
        AdsManager.trackActivity(false)
        assertEquals(3, (tracker.state as GameActivityState).value)
        assertEquals(2, sent("activity"))
    }

    @Test
    fun adRevenueGoesToPurchasesTheImpressionManagerAndTheAdsState() {
        val adData = AdData(MaxAd("u", "INTER", revenue = 0.5), "u", "main", 10, null)
        settings.runtime.fb_purchase_ads_revenue = 1
        // Only the first call runs with the purchase flag alone. The session revenue is set to 0
        // before the last two calls and ends at 1.0, twice the 0.5 revenue. Across the three calls
        // purchase is logged once and fb_revenue twice. Each call logs impression_revenue and
        // ad_impression once.
        AdsManager.trackAdRevenue("i", 1, adData, null)
        settings.runtime.fb_purchase_ads_revenue_session = 1
        FbPurchase.sessionRevenue = 0f
        AdsManager.trackAdRevenue("r", 1, adData, RewardReason.LiveReplace)
        AdsManager.trackAdRevenue("r", 1, adData, null)
        idle(0)
        assertEquals(1, sent("purchase"))
        assertEquals(2, sent("fb_revenue"))
        assertEquals(1.0f, FbPurchase.sessionRevenue)
        assertEquals(3, sent("impression_revenue"))
        assertEquals(3, sent("ad_impression"))
    }

    @Test
    fun callbacksToTheGameRunOnTheMainThread() {
        var thread: Thread? = null
        AdsManager.adShownCallback = SayKitAdShownCallback { _, _, _, _ -> thread = Thread.currentThread() }
        // The loop keeps running the paused main looper while the background job is active,
        // because the callback is delivered there. The 5 s wall-clock deadline stops a stuck job
        // from hanging the test.
        val job = CoroutineScope(Dispatchers.Default).launch { AdsManager.callAdShownCallback("i", "1", "n", "c") }
        val deadline = System.currentTimeMillis() + 5_000
        while (job.isActive && System.currentTimeMillis() < deadline) {
            idle(10)
        }
        assertSame(Looper.getMainLooper().thread, thread)
    }

    @Test
    fun adEventsAreThrottledPerPlacementAndEvent() {
        // Each place and event pair has its own throttle, so a repeat for p is dropped while q
        // still logs.
        AdsManager.logAdEventThrottled("p", "e", null)
        AdsManager.logAdEventThrottled("p", "e", null)
        AdsManager.logAdEventThrottled("q", "e", null)
        assertEquals(2, sent("e"))
        // The pair is stored under the key p_e. Once its time is set 15 back, the same event is
        // logged again.
        AdsManager.placementReportTimes["p_e"] = now - 15
        AdsManager.logAdEventThrottled("p", "e", null)
        assertEquals(3, sent("e"))
    }
}
