/*
 * Describes the settings file shipped in the app's assets, which SettingsProvider reads once with
 * Gson into these classes. Numeric switches are ints, and Flag.isOn treats them as on only when
 * they equal 1. Each place names a group, and groups hold the skip and impression rules, found by
 * name.
 */
package pellevan.saykit.ads

import android.content.Context
import com.google.gson.Gson

/** The remote settings; field names are the JSON keys of the shipped settings file. */
class Settings {
    var ads_settings = AdsSettings()
    var runtime = RuntimeSettings()
    var ads_places: List<AdsPlace> = emptyList()
    var ads_groups: List<AdsGroup> = emptyList()

    /**
     * Returns the first match; a null name matches a place whose name is also null.
     */
    fun findAdsPlace(name: String?): AdsPlace? = ads_places.firstOrNull { it.place == name }

    fun findAdsGroup(name: String?): AdsGroup? = ads_groups.firstOrNull { it.group == name }
}

class AdsSettings {
    var maxsdk_enabled = 0
    var maxsdk_native_id: String? = null
    var maxsdk_native_ids: List<String?>? = null
    var maxsdk_banner_id: String? = null
    var maxsdk_banner_ids: List<String?>? = null
    var maxsdk_interstitial_id: String? = null
    var maxsdk_interstitial_ids: List<String?>? = null
    var maxsdk_interstitial_post_id: String? = null
    var maxsdk_interstitial_pre_id: String? = null
    var maxsdk_rewarded_id: String? = null
    var maxsdk_rewarded_ids: List<String?>? = null
    var maxsdk_rewarded_post_id: String? = null
    var maxsdk_rewarded_pre_id: String? = null
    var watchdog_interstitial = 0
    var watchdog_rewarded = 0
    var banner_disabled = 0
    /**
     * At 1, AdLoader.peek holds back the pre-loader's ad until the main loader's round has
     * finished or the show is forced.
     */
    var pre_bidding_await = 0
    var interstitial_reward_enabled = 0
    var interstitial_reward_times = 0
    var smart_interstitial_delay = 0
    var smart_interstitial_max_sessions = 0
}

class RuntimeSettings {
    var ads_free_memory_check_enabled = 0
    var ads_free_memory_count = 0
    var disable_fb_purchase_manager = 0
    var fb_purchase_ads_revenue = 0
    var fb_purchase_ads_revenue_session = 0
    var disable_imp_manager = 0
    var disable_smart = 0
    var disable_ad_overlap_check = 0
}

class AdsPlace {
    var type: String? = null
    var status: String? = null
    var place: String? = null
    var group: String? = null
}

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor, and keys missing
 * from the JSON keep these defaults.
 */
data class AdsGroup(
    var group: String = "",
    var skip_after_first_app_start: Int = 0,
    var skip_after_start: Int = 0,
    var skip_after_interstitial: Int = 0,
    var skip_after_rewarded: Int = 0,
    var smart: Int = 0,
    var force_impression_every: Int = 0,
    var skip_period_duration: Int = 0,
    var skip_period_limit: Int = 0,
    var show_popup: Int = 0,
) {
}

class SettingsProvider {
    var settings = Settings()
    var isLoaded = false

    /**
     * Replaces the settings as a whole; if the file is missing or cannot be parsed, the call
     * throws before isLoaded is set and the old settings stay.
     */
    fun load(context: Context) {
        context.assets.open(FILE).reader().use {
            settings = Gson().fromJson(it, Settings::class.java)
        }
        isLoaded = true
    }

    private companion object {
        const val FILE = "saykit_settings.json"
    }
}

object Config {
    /**
     * Reads the current settings on every call, so it sees any later load.
     */
    fun get(): Settings = ServiceLocator.settingsProvider.value.settings
}

object Flag {
    /**
     * Only 1 counts as on; 0, 2 and -1 are all off.
     */
    fun isOn(value: Int): Boolean = value == 1
}

/** The game's own switches. */
class AppConfig {
    /**
     * Every switch starts off until the game sets it.
     */
    var disableInterstitial = false
    var disableBanner = false
    var disableAutoBanner = false
    var disableAutoBannerTimeouts = false
    var enableSmartInterstitials = false
}

class ConfigProvider {
    var config = AppConfig()
}
