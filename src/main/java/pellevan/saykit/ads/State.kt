/*
 * Holds the ads SDK's runtime state and small helpers: show counts for the session and across
 * sessions, skip overrides, banner flags, clocks, a memory check and the impression store. The
 * event-style members only send log events through Events. InterstitialCloseWatcher connects the
 * network's hide callback to code waiting for an interstitial to close.
 */
package pellevan.saykit.ads

import android.app.ActivityManager
import android.content.Context
import android.os.SystemClock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import pellevan.saykit.SayKitInterstitialClosedCallback

enum class AdType { Interstitial, Rewarded, None }

class AppDispatchers {
    val main: CoroutineDispatcher = Dispatchers.Main
}

/** Shows in this session, and in all sessions (kept on the device). */
class AdsStore(context: Context) {
    /**
     * Uses the same preferences file as the session number.
     */
    private val prefs = context.getSharedPreferences(ServiceLocator.PREFS, Context.MODE_PRIVATE)
    /**
     * Session counts live only in memory and start at 0 with each new AdsStore.
     */
    var interstitialCount = 0
    var rewardedCount = 0
    /**
     * Every read and write goes to preferences, so an increment reads, adds one and applies the
     * new value in the background.
     */
    var interstitialTotal: Int
        get() = prefs.getInt("interstitial_total", 0)
        set(value) = prefs.edit().putInt("interstitial_total", value).apply()
    var rewardedTotal: Int
        get() = prefs.getInt("rewarded_total", 0)
        set(value) = prefs.edit().putInt("rewarded_total", value).apply()
}

/** Skip values sent by the server that replace a group's own; null where none was sent. */
class SkipOverrides(
    val afterFirstAppStart: Int? = null,
    val afterStart: Int? = null,
    val afterInterstitial: Int? = null,
    val afterRewarded: Int? = null,
)

class AdsState {
    /**
     * A plain object for callers to synchronize on.
     */
    val lock = Any()
    var skipOverrides = SkipOverrides()
    var isLive = false

    fun onShowFailed(type: AdType) = Events.send("ad_show_failed", data = type.name)

    /**
     * For example, an interstitial that is second in its group and tenth overall sends data
     * "Interstitial;<network>;2;10".
     */
    fun trackImpression(type: AdType, adData: AdData, reasonKey: String?, inGroupCount: Int, globalCount: Int) =
        Events.send("ad_impression", data = "${type.name};${adData.ad.networkName};$inGroupCount;$globalCount", extra = reasonKey)
}

/** isShowing is true from a banner show request until the network reports it displayed or failed. */
class BannerManager {
    var isShowing = false
    var isSmartAllowed = true
    var sessionNumber = 1
}

class BannerStartup {
    /**
     * Starts false and becomes true on start; collectors waiting for true resume then.
     */
    val isReady = MutableStateFlow(false)

    fun start() {
        isReady.value = true
    }
}

/** Time since the app started, as smart interstitials count it. */
class SmartState {
    /**
     * A snapshot that changes only when refresh is called.
     */
    var elapsed: Duration = Duration.ZERO

    fun refresh() {
        elapsed = ServiceLocator.timeProvider.value.now()
    }
}

/** Free memory in steps of 100 MB; 0 when unknown. */
class MemoryChecker(private val context: Context) {
    fun freeMemoryCount(): Int {
        // Without the service, the result is 0, the same as unknown.
        val manager = context.getSystemService(ActivityManager::class.java) ?: return 0
        val info = ActivityManager.MemoryInfo()
        manager.getMemoryInfo(info)
        // Integer division rounds down; for example, 350 MiB available gives 3.
        return (info.availMem / (100L * 1024 * 1024)).toInt()
    }
}

/** Wall-clock time in whole seconds. */
object TimeSource {
    /**
     * Seconds since the epoch, narrowed to Int.
     */
    fun now(): Int = (System.currentTimeMillis() / 1000).toInt()
}

/** Time since the app started the ads. */
class TimeProvider {
    private val startedAt = SystemClock.elapsedRealtime()

    /**
     * elapsedRealtime keeps counting while the device sleeps, so sleep time is included.
     */
    fun now(): Duration = (SystemClock.elapsedRealtime() - startedAt).milliseconds
}

sealed class ActivityState
class InterstitialActivityState(val network: String) : ActivityState()
class RewardedActivityState(val network: String) : ActivityState()
class GameActivityState(val value: Int) : ActivityState()

class ActivityTracker {
    /**
     * Starts as the game state with value 0.
     */
    var state: ActivityState = GameActivityState(0)
    val di = ServiceLocator
}

sealed class PopupType {
    object Disabled : PopupType()
    data class Enabled(val showPopup: Int) : PopupType()

    companion object {
        /**
         * Always returns Enabled, including for 0; Disabled is never built here.
         */
        fun create(showPopup: Int): PopupType = Enabled(showPopup)
    }
}

enum class RewardReason(val key: String) {
    RewardedNoFill("rewarded_no_fill"),
    InterstitialWins("interstitial_wins"),
    LiveReplace("live_replace"),
}

sealed class RewardDecision {
    object NoReward : RewardDecision()
    data class Show(val reason: RewardReason) : RewardDecision()
}

data class RevenueEvent(val type: String, val appState: Int)

object ImpressionManager {
    fun onRevenue(event: RevenueEvent, revenue: Float) =
        Events.send("impression_revenue", data = "${event.type};${event.appState}", extra = revenue.toString())
}

/** Per group: when its skip period ends (seconds) and how many shows it holds. */
object ImpressionStore {
    var times: Map<String, Int> = emptyMap()
    var counts: Map<String, Int> = emptyMap()
}

object InterstitialCloseWatcher {
    /**
     * With no replay, a close reaches only awaits already collecting; the extra buffer lets
     * tryEmit succeed without suspending.
     */
    private val closed = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    fun onClosed() {
        closed.tryEmit(Unit)
    }

    suspend fun await(callback: SayKitInterstitialClosedCallback?, place: String) {
        // Suspends until the next close, after which first() stops collecting.
        closed.first()
        Logger.log("InterstitialCloseWatcher closed at $place")
        // The callback runs on the main dispatcher whatever context the await ran in; with a null
        // callback, only the log line is written.
        withContext(ServiceLocator.dispatchers.value.main) {
            callback?.onInterstitialClosed()
        }
    }
}
