package pellevan.saykit

import android.content.Context
import kotlinx.coroutines.launch
import pellevan.saykit.ads.AdsManager
import pellevan.saykit.ads.ServiceLocator

object SayKit {
    /** Called by the game once, on the main thread: loads the shipped settings and starts the ads. */
    @JvmStatic
    fun start(context: Context) {
        ServiceLocator.start(context.applicationContext)
        val scope = ServiceLocator.adsScope.value
        scope.launch { AdsManager.initRoutine() }
        scope.launch { AdsManager.runWatchdogLoop() }
    }
}
