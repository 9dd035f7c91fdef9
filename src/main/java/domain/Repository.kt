/*
 * Defines the contract for the app's local data store; LocalRepository implements it, as the
 * activity and tests construct it. VideoRepository layers the player's rules on these calls: ad
 * timing, counters, downloads and premium.
 */
package domain

import net.colorcity.loolookids.model.AppVideosFeed
import net.colorcity.loolookids.model.DiskSpace
import net.colorcity.loolookids.model.Video
import net.colorcity.loolookids.model.config.AppConfigModel
import net.colorcity.loolookids.model.config.AppLanguageModel

/** The app's local data: config, feeds, downloaded files, ad counters and settings. */
interface Repository {
    val sessionId: String
    val storedLanguage: String
    val diskSpace: DiskSpace
    val baseFrequency: Int
    fun getLanguage(): String?
    fun setLanguage(code: String)
    fun saveLanguage(code: String)
    fun deleteVideo(video: Video): Boolean
    fun hasStoredValue(): Boolean
    fun getStoredCount(): Long
    fun isVideoCached(video: Video): Boolean
    fun isThumbnailCached(video: Video): Boolean
    fun generateThumbnail(video: Video)
    /**
     * Callers treat null as no local thumbnail and fall back to the video's URL; getVideoPath
     * works the same way for the file.
     */
    fun getThumbNail(video: Video): String?
    fun getVideoPath(video: Video): String?
    fun generateSessionId()
    fun isSyncDone(): Boolean
    fun markSyncTime()
    fun saveLastCheckTime()
    fun setLastSyncTime(time: Long)
    /**
     * Time-based ads are measured from this millisecond stamp, which VideoRepository sets when ads
     * finish.
     */
    fun getLastSyncTime(): Long
    fun setFlagA(value: Boolean)
    fun setFlagB(value: Boolean)
    fun setFlagC(value: Boolean)
    fun setFlagD(value: Boolean)
    fun setFlagE(value: Boolean)
    fun setFlagH(value: Boolean)
    fun isFlagF(): Boolean
    fun isFlagG(): Boolean
    fun clearCache()
    fun cleanupService()
    fun isStorageEmpty(): Boolean
    fun isCacheCleared(): Boolean
    fun isTimeBasedAds(): Boolean
    /**
     * Read as seconds when isTimeBasedAds is true, and otherwise as a count of started videos.
     */
    fun getAdFrequency(): Int
    fun hasAdFrequency(): Boolean
    fun setAdCounter(count: Int)
    fun getAdCounter(): Int
    /**
     * The view count grows by one per started video and returns to 0 after ads.
     */
    fun setViewCount(count: Int)
    fun getViewCount(): Int
    fun updatePlaybackMode(state: Int)
    /**
     * Takes a Connectivity status code: 0, 1 or 2.
     */
    fun isPlaybackAllowed(connectivity: Int): Boolean
    fun isPremium(): Boolean
    fun loadConfig()
    fun saveConfig(config: AppConfigModel)
    fun getConfig(): AppConfigModel?
    fun saveFeedForLanguage(languageModel: AppLanguageModel, feed: AppVideosFeed)
    fun getFeed(): AppVideosFeed?
    fun refreshFeed()
    fun reloadFeed(): AppVideosFeed?
}
