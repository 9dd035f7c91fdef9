/*
 * Describes the server config: languages with their playlists, plus the ads settings. The API form
 * may lack either part. toAppConfigModel turns it into the app form, which Prefs stores as JSON.
 */
package net.colorcity.loolookids.model.config

data class CdnModel(val url: String)

data class Playlist(
    val thumbnailUrl: String?,
    val cdn: CdnModel,
    val title: String,
    val description: String,
    val id: String,
    val bannerUrl: String?,
    val backgroundUrl: String?,
    val color: String,
    val textColor: String,
    val feedUrl: String,
    val version: String
)

data class AppLanguageModel(val code: String, val playlists: List<Playlist>)

/** Frequencies count videos, or seconds when timeBased; the maps are keyed by country. */
data class AdsConfig(
    val enabled: Boolean,
    val timeBased: Boolean,
    val tvFrequency: Map<String, Int>?,
    val mobileFrequency: Map<String, Int>?,
    val defaultFrequency: Int?,
    val startIndex: Int,
    val adTag: String?,
    val castAdTag: String?,
    val vastAdTag: String?
)

data class AppConfigModel(val languages: List<AppLanguageModel>, val adsConfig: AdsConfig?)

/** The config as the API and the bundled asset give it. */
data class MultiPlaylistConfigApiModel(val languages: List<AppLanguageModel>?, val ads: AdsConfig?)

/**
 * Missing languages become an empty list, while the ads settings stay nullable.
 */
fun MultiPlaylistConfigApiModel.toAppConfigModel() = AppConfigModel(languages.orEmpty(), ads)

/**
 * VideoRepository.getAdConfig builds this, using frequency from the repository and start index 0
 * when there is no ads config.
 */
data class UIAdConfig(val adsFrequency: Int, val adStartIndex: Int, val timeBased: Boolean)
