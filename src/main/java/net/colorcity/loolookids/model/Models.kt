/*
 * Holds the feed data parsed from JSON: a feed has playlists, each playlist has its short videos,
 * and each video has its renditions. VideoItem is the playable form that
 * VideoRepository.toVideoItem builds from a Video.
 */
package net.colorcity.loolookids.model

import net.colorcity.loolookids.model.config.Playlist

data class VideoFile(val url: String, val sizeSD: Long?, val sizeHD: Long?)

/** Duration in seconds; videos are the renditions of the video file. */
data class VideoContent(val duration: Long, val videos: List<VideoFile>)

data class Video(
    val identifier: String,
    val title: String,
    val thumbnailUrl: String,
    val videoCastUrl: String,
    val content: VideoContent,
    val effects: String? = null,
    val isCached: Boolean = false
) {
    /**
     * The identifier makes the file keys, for example "a1" gives "a1.mp4" and "a1.jpg" under the
     * FileStore folders.
     */
    fun getVideoKey() = "$identifier.mp4"

    fun getThumbnailKey() = "$identifier.jpg"
}

/** What the player plays: a local file path or the URL. */
data class VideoItem(val path: String, val thumbnail: String, val title: String, var position: Int = -1)

data class VideosFeedApiModel(val shortFormVideos: List<Video>, val language: String?)

data class AppPlaylistFeed(val playlist: Playlist, val feed: VideosFeedApiModel)

data class AppVideosFeed(val language: String, val feeds: List<AppPlaylistFeed>)

/** Free bytes on the device and bytes still to download for the feed. */
data class DiskSpace(val availableBytes: Long, val bytesToDownload: Long)
