/*
 * Implements the app's Repository on top of Prefs, the files FileStore locates, and JSON bundled
 * in the assets. Feed access is lazy: getFeed loads the config once, then refreshFeed builds a
 * feed for the current language from stored per-playlist feeds, falling back to bundled ones, and
 * keeps it in cachedFeed. saveFeedForLanguage, reloadFeed and refreshFeed rebuild under one lock
 * and replace cachedFeed only when the result matches the current language. Downloaded files
 * decide which videos count as cached, fill the extra cached playlist, and lower the bytes
 * reported as still to download. Ad and view counters live in the companion, in memory only.
 */
package app.storage

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.JsonParseException

import domain.Connectivity
import domain.Repository

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.util.Date
import java.util.UUID

import net.colorcity.kidsy.R
import net.colorcity.loolookids.LooLooApplication
import net.colorcity.loolookids.data.local.CacheCleanupService
import net.colorcity.loolookids.model.AppPlaylistFeed
import net.colorcity.loolookids.model.AppVideosFeed
import net.colorcity.loolookids.model.DiskSpace
import net.colorcity.loolookids.model.Video
import net.colorcity.loolookids.model.VideosFeedApiModel
import net.colorcity.loolookids.model.config.AppConfigModel
import net.colorcity.loolookids.model.config.AppLanguageModel
import net.colorcity.loolookids.model.config.CdnModel
import net.colorcity.loolookids.model.config.MultiPlaylistConfigApiModel
import net.colorcity.loolookids.model.config.Playlist
import net.colorcity.loolookids.model.config.toAppConfigModel

import util.matchesLanguage

class LocalRepository(private val appContext: Context) : Repository {

    /**
     * Monitor held while feeds are stored, rebuilt and assigned to cachedFeed.
     */
    private val lock = Unit

    /**
     * Last feed built for a language; getFeed returns it only while it still matches the current
     * language.
     */
    private var cachedFeed: AppVideosFeed? = null

    /**
     * Empty until generateSessionId runs; each call replaces it with a new random UUID.
     */
    override var sessionId: String = ""
        private set

    /**
     * Both flags are set before their load runs, so getFeed triggers loadConfig and refreshFeed at
     * most once each, even when a load finds nothing.
     */
    private var configLoaded = false
    private var videosLoaded = false

    override fun getLanguage(): String? {
        return Prefs.instance.getLanguage()
    }

    override fun setLanguage(code: String) {
        Prefs.instance.setLanguage(code)
    }

    /**
     * Removes the video file and the thumbnail if present, and clears the current feed in both
     * outcomes. A delete that returns false still yields true; only a thrown exception gives
     * false.
     */
    override fun deleteVideo(video: Video): Boolean {
        return try {
            findCachedVideoFile(video)?.let {
                if (it.exists()) it.delete()
            }
            findCachedThumbnail(video)?.let {
                if (it.exists()) it.delete()
            }
            Prefs.instance.setCurrentFeed(null)
            true
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
            Prefs.instance.setCurrentFeed(null)
            false
        }
    }

    override fun hasStoredValue(): Boolean {
        // Any positive stored value counts; zero or a negative value gives false.
        return Prefs.instance.getStoredValue() > 0
    }

    override fun isVideoCached(video: Video): Boolean {
        return findCachedVideoFile(video) != null
    }

    override fun generateSessionId() {
        sessionId = UUID.randomUUID().toString()
    }

    override fun isSyncDone(): Boolean {
        return Prefs.instance.isSyncDone()
    }

    override fun setFlagA(value: Boolean) {
        Prefs.instance.setFlagA(value)
    }

    override fun setFlagC(value: Boolean) {
        Prefs.instance.setFlagC(value)
    }

    override fun setFlagD(value: Boolean) {
        Prefs.instance.setFlagD(value)
    }

    override fun clearCache() {
        // Deletes the direct children of each storage dir, then the dir itself, ignoring each
        // failure. A child directory with contents stays, and so does its parent, because
        // File.delete removes only empty directories.
        for (cachedFile in FileStore.storageDirs(appContext)) {
            val files = cachedFile.listFiles()
            files?.forEach { file ->
                try {
                    file.delete()
                } catch (e: Exception) {
                }
            }
            try {
                cachedFile.delete()
            } catch (e: Exception) {
            }
        }
        Prefs.instance.setCurrentFeed(null)
    }

    override fun setFlagE(value: Boolean) {
        Prefs.instance.setFlagE(value)
    }

    override fun cleanupService() {
        // Any exception from startService is swallowed, so this call never fails.
        try {
            val intent = Intent(appContext, CacheCleanupService::class.java)
            appContext.startService(intent)
        } catch (e: Exception) {
        }
    }

    override val storedLanguage: String
        get() {
            return Prefs.instance.getStoredLanguage()
        }

    override fun setLastSyncTime(time: Long) {
        lastSyncTime = time
    }

    override fun isTimeBasedAds(): Boolean {
        // False when no config or no ads config is stored.
        return getConfig()?.adsConfig?.timeBased == true
    }

    override fun setViewCount(count: Int) {
        viewCount = count
    }

    override fun getLastSyncTime(): Long {
        return lastSyncTime
    }

    override fun updatePlaybackMode(state: Int) {
        // Only states 0 and 2 change anything; other values are ignored.
        if (state == 0) {
            Prefs.instance.resetPlayback()
        } else if (state == 2) {
            Prefs.instance.startPlayback()
        }
    }

    override fun saveConfig(config: AppConfigModel) {
        Prefs.instance.saveConfig(config)
    }

    override fun getStoredCount(): Long {
        return Prefs.instance.getStoredCount()
    }

    override fun setFlagB(value: Boolean) {
        Prefs.instance.setFlagB(value)
    }

    override fun setAdCounter(count: Int) {
        adCounter = count
    }

    override fun getAdFrequency(): Int {
        // Lookup order is the country entry in the TV or mobile frequency map, then
        // defaultFrequency, then a fixed fallback. Example: no country entry and no default gives
        // 120 when ads are time based, otherwise 1.
        val config = getConfig()
        val forTv = LooLooApplication.isTv()
        val map = if (forTv) config?.adsConfig?.tvFrequency else config?.adsConfig?.mobileFrequency
        val forCountry = map?.get(Prefs.instance.getCountry())
        forCountry?.let { return it }
        val default = config?.adsConfig?.defaultFrequency
        default?.let { return it }
        return if (config?.adsConfig?.timeBased == true) 120 else 1
    }

    override fun isFlagF(): Boolean {
        return Prefs.instance.isFlagF()
    }

    override fun isFlagG(): Boolean {
        return Prefs.instance.isFlagG()
    }

    override fun setFlagH(value: Boolean) {
        Prefs.instance.setFlagH(value)
    }

    override val diskSpace: DiskSpace
        get() = DiskSpace(getAvailableBytes(), getBytesToDownload())

    override fun isPlaybackAllowed(connectivity: Int): Boolean {
        // Connectivity 0 is always allowed, 2 only when isWifiOnly is false, and any other value
        // never.
        return connectivity == 0 || (connectivity == 2 && !Prefs.instance.isWifiOnly())
    }

    override fun getViewCount(): Int {
        return viewCount
    }

    override fun isPremium(): Boolean {
        return Prefs.instance.isPremium()
    }
    /**
     * Returns null when the config lacks this language. Each of that language's playlists takes
     * its stored feed only if that feed's language equals the requested one, otherwise the bundled
     * asset feed.
     */
    private fun buildFeed(language: String): AppVideosFeed? {
        val config = getConfig()
        val langCfg = config?.languages?.find { it.code == language } ?: return null
        val prefs = Prefs.instance
        val map = mutableMapOf<Playlist, VideosFeedApiModel?>()
        for (playlist in langCfg.playlists) {
            var videosFeed: VideosFeedApiModel? = prefs.getFeedForPlaylist(playlist.id)
            if (videosFeed?.language != language) {
                videosFeed = loadBaseFeed(playlist.id, language)
            }
            map[playlist] = videosFeed
        }
        // Playlists with neither feed are dropped and config order is kept. For example, three
        // playlists with one missing feed give two entries, plus the cached playlist in front when
        // it exists, three in all.
        val feedList: List<AppPlaylistFeed> = langCfg.playlists
            .filter { map[it] != null }
            .map { playlist ->
                val videosFeed = map[playlist]!!
                AppPlaylistFeed(playlist, videosFeed)
            }
        val cachedFeed = buildFeedFromCache(feedList, langCfg.code)
        return AppVideosFeed(langCfg.code, if (cachedFeed == null) feedList else {
            mutableListOf<AppPlaylistFeed>().apply {
                add(cachedFeed)
                addAll(feedList)
            }
        })
    }

    override fun getAdCounter(): Int {
        return adCounter
    }

    override fun hasAdFrequency(): Boolean {
        // A cleared cache counts as having a frequency. Otherwise only a country-specific entry
        // counts, and defaultFrequency is ignored here, unlike in getAdFrequency.
        if (isCacheCleared()) return true
        val config = getConfig()
        val forTv = LooLooApplication.isTv()
        val map = if (forTv) config?.adsConfig?.tvFrequency else config?.adsConfig?.mobileFrequency
        val forCountry = map?.get(Prefs.instance.getCountry())
        return forCountry != null
    }

    override fun isStorageEmpty(): Boolean {
        // True when every dir is missing or has no entries; a null listing counts as empty, and an
        // empty dir list gives true.
        return FileStore.storageDirs(appContext).all { dir ->
            !dir.exists() || dir.listFiles()?.isNotEmpty() != true
        }
    }

    override fun isCacheCleared(): Boolean {
        return Prefs.instance.isCacheCleared()
    }

    override fun loadConfig() {
        // Marked before the early return, so getFeed never retries even when parsing fails. Only
        // when no config is stored is base_config.json read, converted and saved; parse and I/O
        // errors are recorded and leave the config unset.
        configLoaded = true
        if (getConfig() != null) return
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(InputStreamReader(appContext.assets.open("base_config.json")))
            val config = Gson().fromJson(reader, MultiPlaylistConfigApiModel::class.java)
                ?.toAppConfigModel()
            config?.let { saveConfig(config) }
        } catch (e: JsonParseException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        } catch (e: IOException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        } finally {
            try {
                reader?.close()
            } catch (e: IOException) {
            }
        }
    }

    override fun getConfig(): AppConfigModel? {
        return Prefs.instance.getConfig()
    }


    override fun saveLastCheckTime() {
        Prefs.instance.setLastCheckTime(Date().time)
    }

    override fun saveLanguage(code: String) {
        Prefs.instance.saveLanguage(code)
    }

    override fun isThumbnailCached(video: Video): Boolean {
        return findCachedThumbnail(video) != null
    }

    override fun markSyncTime() {
        Prefs.instance.setLastSyncTime(Date().time)
    }

    override fun generateThumbnail(video: Video) {
        val videoKey = video.getVideoKey()
        // Uses the first existing candidate video file, and does nothing when there is none. The
        // sync frame closest to time zero is written to the thumbnail file, and the retriever is
        // released in every case.
        FileStore.videoFiles(appContext, videoKey).firstOrNull { it.exists() }?.let { file ->
            val mediaMetadataRetriever = MediaMetadataRetriever()
            try {
                mediaMetadataRetriever.setDataSource(file.absolutePath)
                mediaMetadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)?.let {
                    FileStore.saveBitmap(it, FileStore.thumbnailFile(appContext, video.getThumbnailKey()))
                    Log.e("LocalRepository", "$videoKey thumbnail generated")
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            } finally {
                mediaMetadataRetriever.release()
            }
        }
    }

    override fun getThumbNail(video: Video): String? {
        return findCachedThumbnail(video)?.let {
            "file://${it.absolutePath}"
        }
    }

    override fun getVideoPath(video: Video): String? {
        return findCachedVideoFile(video)?.absolutePath
    }

    override fun saveFeedForLanguage(
        languageModel: AppLanguageModel,
        feed: AppVideosFeed
    ) {
        synchronized(lock) {
            // Every playlist feed and the language are stored before rebuilding, because buildFeed
            // reads the stored feeds back through Prefs. cachedFeed changes only when the rebuilt
            // feed matches getLanguage; otherwise the previous one stays.
            feed.feeds.forEach {
                Prefs.instance.saveFeedForPlaylist(it.playlist.id, it.feed)
            }
            saveLanguage(languageModel.code)
            val videosFeed = buildFeed(getLanguage().orEmpty())
            if (matchesLanguage(videosFeed, getLanguage().orEmpty())) {
                cachedFeed = videosFeed
            }
        }
    }

    override fun reloadFeed(): AppVideosFeed? {
        synchronized(lock) {
            // Always rebuilds, unlike refreshFeed. It returns cachedFeed even when that feed
            // belongs to another language, which getFeed would not do.
            val videosFeed = buildFeed(getLanguage().orEmpty())
            if (matchesLanguage(videosFeed, getLanguage().orEmpty())) {
                cachedFeed = videosFeed
            }
            return cachedFeed
        }
    }

    // Extra playlist with the already downloaded videos, newest first
    private fun buildFeedFromCache(feeds: List<AppPlaylistFeed>, language: String?): AppPlaylistFeed? {
        // No cached playlist is built on TV or when the current connectivity disallows playback.
        if (LooLooApplication.isTv() || !isPlaybackAllowed(Connectivity.current().status)) return null
        // toMap keeps one entry per equal Video, so a video listed in several playlists appears
        // once.
        val cachedVideos = feeds
            .flatMap { it.feed.shortFormVideos }
            .mapNotNull { video -> findCachedVideoFile(video)?.let { path -> video to path } }
            .toMap()
        if (cachedVideos.isEmpty()) return null
        val pseudoPlaylist = Playlist(null, CdnModel(""), "", "", "-1", null, null, "", "", "", "")
        val videosFeed = VideosFeedApiModel(
            shortFormVideos = cachedVideos.toList().sortedWith(ModifiedTimeComparator()).map {
                it.first.copy(isCached = true)
            },
            language = language
        )
        return AppPlaylistFeed(pseudoPlaylist, videosFeed)
    }
    private fun findCachedVideoFile(video: Video): File? {
        val key = video.getVideoKey()
        // Returns the first candidate that exists; an exception from exists(), such as a
        // SecurityException, counts as absent.
        return FileStore.videoFiles(appContext, key).firstOrNull {
            try {
                it.exists()
            } catch (e: Exception) {
                false
            }
        }
    }

    private fun findCachedThumbnail(video: Video): File? {
        val key = video.getThumbnailKey()
        return FileStore.thumbnailFiles(appContext, key).firstOrNull { it.exists() }
    }

    // Feed bundled in the assets, used when no stored feed matches the language
    private fun loadBaseFeed(playlistId: String, language: String): VideosFeedApiModel? {
        var model: VideosFeedApiModel? = null
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(
                InputStreamReader(appContext.assets.open("base_feed_${playlistId}_${language}.json"))
            )
            model = Gson().fromJson(reader, VideosFeedApiModel::class.java)
        } catch (e: JsonParseException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        } catch (e: IOException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        } finally {
            try {
                reader?.close()
            } catch (e: IOException) {
            }
        }
        return model
    }

    private fun getVideoSizeBytes(video: Video): Long {
        // Videos already cached need no download and count as 0. Tablets use the first rendition's
        // sizeHD and other devices sizeSD; no rendition gives 0.
        if (isVideoCached(video)) {
            return 0
        }
        return if (appContext.resources.getBoolean(R.bool.is_tablet)) {
            video.content.videos.firstOrNull()?.sizeHD ?: 0
        } else {
            video.content.videos.firstOrNull()?.sizeSD ?: 0
        }
    }

    private fun getBytesToDownload(): Long {
        // Sums over every video of every playlist in getFeed, so a video listed twice counts
        // twice. Videos in the cached playlist are cached and add 0, and a null feed gives 0.
        return getFeed()
            ?.feeds
            ?.flatMap { it.feed.shortFormVideos }
            ?.sumOf { getVideoSizeBytes(it) }
            ?: 0L
    }

    private fun getAvailableBytes(): Long {
        val dir = FileStore.rootDir(appContext)
        val statFs = android.os.StatFs(dir.path)
        // Free bytes are block size times available blocks, for example 4096 × 1,000,000 =
        // 4,096,000,000.
        return statFs.blockSizeLong * statFs.availableBlocksLong
    }

    override fun getFeed(): AppVideosFeed? {
        Log.e("LocalRepository", "Config: $configLoaded  Videos: $videosLoaded")
        // The config must load before feed building, because buildFeed looks up the language in
        // the stored config. The result is null unless cachedFeed matches the current language.
        if (!configLoaded) loadConfig()
        if (!videosLoaded) refreshFeed()
        Log.e("LocalRepository", "Config: $configLoaded  Videos: $videosLoaded")
        return cachedFeed.takeIf { matchesLanguage(it, getLanguage().orEmpty()) }
    }

    override fun refreshFeed() {
        synchronized(lock) {
            // Set before calling getFeed, which would otherwise call refreshFeed again and
            // recurse; the lock is reentrant, so that nested call does not block. The feed is
            // rebuilt only when the current one fails to match the language.
            videosLoaded = true
            if (!matchesLanguage(getFeed(), getLanguage())) {
                val videosFeed = buildFeed(getLanguage().orEmpty())
                if (matchesLanguage(videosFeed, getLanguage().orEmpty())) {
                    cachedFeed = videosFeed
                }
            }
        }
    }

    companion object {
        /**
         * Held in the companion, so the counters are shared by all instances and reset when the
         * process restarts. viewCount starts at 1 and lastSyncTime at class load time.
         */
        private var adCounter: Int = 0
        private var viewCount: Int = 1
        private var lastSyncTime: Long = Date().time
    }

    /**
     * Fixed at 1, the same value getAdFrequency falls back to for ads that are not time based.
     */
    override val baseFrequency: Int get() = 1
}
