/*
 * Holds the ads SDK's shared objects as lazy values created on first use, together with the
 * application context some of them need. start must run before any value that uses the context,
 * such as adsStore or memoryChecker, is read, because context is lateinit. start also loads the
 * shipped settings and counts app sessions in shared preferences.
 */
package pellevan.saykit.ads

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object ServiceLocator {
    lateinit var context: Context

    val adsStore = lazy { AdsStore(context) }
    val interstitialLoader = lazy { MaxLoader.interstitialLoader() }
    val rewardedLoader = lazy { MaxLoader.rewardedLoader() }
    val dispatchers = lazy { AppDispatchers() }
    val analytics = lazy { Analytics() }
    val configProvider = lazy { ConfigProvider() }
    val adsState = lazy { AdsState() }
    val logger = lazy { Logger() }
    val memoryChecker = lazy { MemoryChecker(context) }
    val settingsProvider = lazy { SettingsProvider() }
    val bannerManager = lazy { BannerManager() }
    val timeProvider = lazy { TimeProvider() }
    val bannerStartup = lazy { BannerStartup() }
    val activityTracker = lazy { ActivityTracker() }
    val smartState = lazy { SmartState() }
    val adsScope = lazy { CoroutineScope(SupervisorJob() + Dispatchers.Main) }
    val revenueScope = lazy { CoroutineScope(SupervisorJob() + Dispatchers.Main) }

    fun analytics(): Analytics = analytics.value

    /** Loads the shipped settings and counts this app session. */
    fun start(context: Context) {
        this.context = context
        // Reading timeProvider here fixes its start time to this call, so TimeProvider.now
        // measures from start.
        timeProvider.value
        settingsProvider.value.load(context)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The stored number goes up by one on each start, so the first start ever gives 1.
        val session = prefs.getInt("session_number", 0) + 1
        // apply writes in the background, while the new number is used straight away below.
        prefs.edit().putInt("session_number", session).apply()
        bannerManager.value.sessionNumber = session
        Events.sessionCounter = session
    }

    const val PREFS = "saykit_ads"
}
