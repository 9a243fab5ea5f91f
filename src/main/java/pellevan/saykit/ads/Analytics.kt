/*
 * Routes the SDK's analytics to the Android log: Events.send writes one line under the SayKit tag.
 * Analytics, FbEvents and Revenue only format their values into an event name, data and extra for
 * it. AdInfo turns a loaded ad or a load error into JSON with Gson, and builds a linked map so the
 * keys keep their order.
 */
package pellevan.saykit.ads

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class Logger {
    fun write(message: String) {
        Log.i(TAG, message)
    }

    companion object {
        const val TAG = "SayKit"

        /**
         * Goes through ServiceLocator's lazy logger, so the first log call creates it.
         */
        fun instance(): Logger = ServiceLocator.logger.value

        fun log(message: String) = instance().write(message)
    }
}

/** The game's event stream; each event goes to the log. */
object Events {
    /**
     * ServiceLocator.start sets sessionCounter to the stored session number.
     */
    var skipStartLogged = false
    var sessionCounter = 0

    fun send(name: String, data: String? = null, extra: String? = null) =
        Logger.log("event $name data=$data extra=$extra")
}

class Analytics {
    /**
     * Every number and the tag go into the data text; for example, track("x", 2) sends data
     * "value=2 subValue=0 tag=null".
     */
    fun track(name: String, value: Int = 0, subValue: Int = 0, extra: String? = null, tag: String? = null) =
        Events.send(name, data = "value=$value subValue=$subValue tag=$tag", extra = extra)
}

object FbEvents {
    fun logSession(counter: Int, count: Int) = Events.send("fb_session", data = "$counter", extra = "$count")

    fun logRevenue(value: Float, key: String) = Events.send("fb_revenue", data = key, extra = "$value")
}

object FbPurchase {
    var sessionRevenue = 0f
    const val revenueKey = "ads_session_revenue"
}

object Revenue {
    fun logPurchase(value: Float, currency: String) = Events.send("purchase", data = currency, extra = "$value")
}

object JsonHelper {
    private val gson = Gson()

    /**
     * AdInfo passes Map as the type, so each map entry becomes a JSON field.
     */
    fun toJson(data: Any?, type: Type): String = gson.toJson(data, type)
}

class StringListTypeToken : TypeToken<List<String>>()

object AdInfo {
    /**
     * With Gson's default settings, entries whose value is null are left out, so a null waterfall
     * or null tags do not appear in the JSON.
     */
    fun toJson(
        ad: MaxAd,
        waterfall: String?,
        loadTime: Long,
        tags: List<Any>? = null,
        unitId: String,
        source: String,
    ): String = JsonHelper.toJson(
        linkedMapOf(
            "network" to ad.networkName,
            "revenue" to ad.revenue,
            "creative_id" to ad.creativeId,
            "waterfall" to waterfall,
            "load_time" to loadTime,
            "tags" to tags,
            "unit_id" to unitId,
            "source" to source,
        ),
        Map::class.java,
    )

    fun errorToJson(error: MaxError): String =
        JsonHelper.toJson(linkedMapOf("code" to error.code, "message" to error.message), Map::class.java)
}
