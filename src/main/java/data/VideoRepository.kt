/*
 * Adapts the domain Repository for the player: premium and connectivity checks, when ads are due
 * and their counters, download state and cast selection. Download progress lives in loadingIds,
 * which download changes on its calling thread; every change is published to onDownloadsChanged as
 * a snapshot on the main thread. The lock and cast flags and the saved id are plain fields, so
 * they last as long as this instance.
 */
package data

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.storage.FileStore
import cast.CastReceiver
import com.google.firebase.crashlytics.FirebaseCrashlytics
import domain.Connectivity
import domain.Repository
import net.colorcity.loolookids.LooLooApplication
import net.colorcity.loolookids.model.Video
import net.colorcity.loolookids.model.VideoItem
import net.colorcity.loolookids.model.config.UIAdConfig
import java.io.IOException
import java.net.URL
import java.util.Date

/** What the player screen needs of the app's data: premium, downloads, ads, cast and lock state. */
class VideoRepository(private val context: Context, private val repository: Repository) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val loadingIds = mutableSetOf<String>()

    /** Kept for the next presenter built with this repository. */
    var savedVideoId: String? = null
    var isScreenLocked = false
    /**
     * This changes only through updateCastState and stopCasting.
     */
    var isCastSelected = false
        private set

    /** Told on the main thread which ids are downloading, whenever a download starts, ends or is deleted. */
    var onDownloadsChanged: ((Set<String>) -> Unit)? = null

    /**
     * The config is read again on every access, so a newly saved config takes effect at once.
     */
    private val adsConfig get() = repository.getConfig()?.adsConfig

    fun isPremium() = repository.isPremium()

    fun isDownloaded(video: Video) = repository.isVideoCached(video)

    fun isLockDisabled() = LooLooApplication.isTv()

    /**
     * Downloading needs premium and also needs the repository to allow playback on the current
     * connection status code.
     */
    fun canDownload() = repository.isPremium() && repository.isPlaybackAllowed(Connectivity.current().status)

    fun updateCastState(connected: Boolean, selected: Boolean) {
        // A selection counts only while a session is connected.
        isCastSelected = connected && selected
    }

    fun stopCasting() {
        isCastSelected = false
        CastReceiver.stop()
    }

    /**
     * This is false when there is no config or no ads section.
     */
    fun areAdsEnabled() = adsConfig?.enabled == true

    /** Due once the frequency's count of videos has started, or its seconds have passed, since the last ads. */
    fun canShowAds() = if (repository.isTimeBasedAds()) {
        (Date().time - repository.getLastSyncTime()) / 1000 >= repository.getAdFrequency()
    } else {
        // Seconds are whole milliseconds divided by 1000, so with a time-based frequency of 300 a
        // gap of 299999 ms gives 299 and ads are not due yet. In count mode, a frequency of 5 is
        // reached at 5 views.
        repository.getViewCount() >= repository.getAdFrequency()
    }

    fun countView() = repository.setViewCount(repository.getViewCount() + 1)

    /**
     * The new time stamp is what the time-based rule measures from, and the count rule starts
     * again from 0.
     */
    fun adsShown() {
        repository.setAdCounter(repository.getAdCounter() + 1)
        repository.setViewCount(0)
        repository.setLastSyncTime(Date().time)
    }

    /**
     * The start index is 0 when there is no ads config.
     */
    fun getAdConfig() = UIAdConfig(repository.getAdFrequency(), adsConfig?.startIndex ?: 0, repository.isTimeBasedAds())

    fun getAdTag(video: Video?) = adsConfig?.adTag

    fun getCastAdTag(video: Video?) = adsConfig?.castAdTag

    fun getVastAdTag(video: Video?) = adsConfig?.vastAdTag

    /** The downloaded file and thumbnail when there are, else the URLs. */
    fun toVideoItem(video: Video) = VideoItem(
        repository.getVideoPath(video) ?: video.content.videos.firstOrNull()?.url.orEmpty(),
        repository.getThumbNail(video) ?: video.thumbnailUrl,
        video.title
    )

    /**
     * The empty change republishes the same ids, so the rows redraw their download state.
     */
    fun markWatched(video: Video) {
        repository.deleteVideo(video)
        changeLoading { }
    }

    /** Fetches the video file and makes its thumbnail, on the calling (background) thread. */
    fun download(video: Video) {
        // The id is published before the network work starts, so the row shows as loading for the
        // whole fetch.
        changeLoading { add(video.identifier) }
        // first() is the internal-storage copy.
        val file = FileStore.videoFiles(context, video.getVideoKey()).first()
        try {
            file.parentFile?.mkdirs()
            // Fetches the first rendition; use closes both streams even on failure.
            URL(video.content.videos.first().url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            repository.generateThumbnail(video)
        } catch (e: IOException) {
            // On an IOException the partly written file is removed and the error is reported to
            // Crashlytics.
            file.delete()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        // Reached after success and after an IOException, so either way the row stops showing as
        // loading.
        changeLoading { remove(video.identifier) }
    }

    /**
     * Mutates the set on the caller's thread and posts a copy, so the main-thread listener sees
     * the ids as they were at this moment.
     */
    private fun changeLoading(change: MutableSet<String>.() -> Unit) {
        loadingIds.change()
        val ids = loadingIds.toSet()
        mainHandler.post { onDownloadsChanged?.invoke(ids) }
    }
}
