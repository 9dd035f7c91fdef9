/*
 * Lists the screen callbacks the presenter uses; the player activity implements them. Default
 * arguments apply only to Kotlin callers, so the Java implementation always receives adTag and
 * keepVisible explicitly.
 */
package app.player

import net.colorcity.loolookids.model.Video
import net.colorcity.loolookids.model.VideoItem

interface PlayerView {
    fun updateVideosList(videos: List<Video>)

    /** Plays the item (null plays nothing); an ad tag plays its ads first. */
    fun playVideo(item: VideoItem?, adTag: String? = null)

    fun pauseVideo(keepPaused: Boolean)

    fun playAds()

    /** Shows the controls, hiding them again after hideAfterMs unless keepVisible. */
    fun showMenu(hideAfterMs: Long, keepVisible: Boolean = false)

    fun hideMenu()

    fun drawRepeatButton(repeat: Boolean)

    fun lockScreen()

    fun unlockScreen()

    fun hideLock()

    fun removeLockButton()

    fun navigateToPremiumDialog()
}
