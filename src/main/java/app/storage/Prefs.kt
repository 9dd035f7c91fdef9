/*
 * Wraps one private SharedPreferences file named "app". Plain booleans, longs and strings are
 * stored as they are, and other objects as Gson JSON that read turns back into the requested
 * class. Every write goes through put, so passing null always removes the key and later getters
 * fall back to their defaults. The companion instance is assigned in the application's onCreate
 * and throws if read earlier.
 */
package app.storage

import android.content.Context
import com.google.gson.Gson
import net.colorcity.loolookids.model.AppVideosFeed
import net.colorcity.loolookids.model.VideosFeedApiModel
import net.colorcity.loolookids.model.config.AppConfigModel
import java.util.Date
import java.util.Locale

/** The app's settings and stored data, in SharedPreferences; config and feeds as JSON. */
class Prefs(context: Context) {
    private val prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Removes the key on null and stores booleans, longs and strings directly; any other type is
     * stored as a JSON string. apply() changes the in-memory values at once and writes the file
     * later.
     */
    private fun put(key: String, value: Any?) = prefs.edit().apply {
        when (value) {
            null -> remove(key)
            is Boolean -> putBoolean(key, value)
            is Long -> putLong(key, value)
            is String -> putString(key, value)
            else -> putString(key, gson.toJson(value))
        }
    }.apply()

    /**
     * Returns null when the key is absent; otherwise Gson parses the stored JSON into the
     * requested type.
     */
    private fun <T> read(key: String, type: Class<T>): T? = prefs.getString(key, null)?.let { gson.fromJson(it, type) }

    /**
     * When nothing is stored, this returns the device's current language.
     */
    fun getLanguage(): String? = prefs.getString("language", Locale.getDefault().language)
    fun setLanguage(code: String) = put("language", code)
    fun saveLanguage(code: String) = put("stored_language", code)
    fun getStoredLanguage(): String = prefs.getString("stored_language", "")!!
    fun getCountry(): String = prefs.getString("country", "")!!

    fun getConfig() = read("config", AppConfigModel::class.java)
    fun saveConfig(config: AppConfigModel) = put("config", config)
    fun getFeedForPlaylist(id: String) = read("feed_$id", VideosFeedApiModel::class.java)
    fun saveFeedForPlaylist(id: String, feed: VideosFeedApiModel) = put("feed_$id", feed)
    /**
     * Passing null removes the stored feed.
     */
    fun setCurrentFeed(feed: AppVideosFeed?) = put("current_feed", feed)

    /** Playback started: its time is the stored value, and the count of starts grows. */
    fun startPlayback() {
        put("stored_value", Date().time)
        // The count is read before it is written, so a stored count of 2 becomes 3.
        put("stored_count", getStoredCount() + 1)
    }

    /**
     * Both keys are removed, so the getters below return 0 again.
     */
    fun resetPlayback() {
        put("stored_value", null)
        put("stored_count", null)
    }

    fun getStoredValue() = prefs.getLong("stored_value", 0)
    fun getStoredCount() = prefs.getLong("stored_count", 0)

    fun setLastSyncTime(time: Long) = put("last_sync_time", time)
    /**
     * Any stored time above 0 counts as a completed sync.
     */
    fun isSyncDone() = prefs.getLong("last_sync_time", 0) > 0
    fun setLastCheckTime(time: Long) = put("last_check_time", time)

    fun setFlagA(value: Boolean) = put("flag_a", value)
    fun setFlagB(value: Boolean) = put("flag_b", value)
    fun setFlagC(value: Boolean) = put("flag_c", value)
    fun setFlagD(value: Boolean) = put("flag_d", value)
    fun setFlagE(value: Boolean) = put("flag_e", value)
    fun setFlagH(value: Boolean) = put("flag_h", value)
    fun isFlagF() = prefs.getBoolean("flag_f", false)
    fun isFlagG() = prefs.getBoolean("flag_g", false)

    fun isWifiOnly() = prefs.getBoolean("wifi_only", false)
    fun isPremium() = prefs.getBoolean("premium", false)
    fun isCacheCleared() = prefs.getBoolean("cache_cleared", false)

    companion object {
        /** Set at application start. */
        lateinit var instance: Prefs
    }
}
