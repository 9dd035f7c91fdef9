/*
 * Inflates its row layout into itself and keeps the three child views. A recycled view may be
 * bound again for another video, so bind sets the thumbnail, title and lock every time.
 */
package views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import net.colorcity.kidsy.R
import net.colorcity.loolookids.model.Video

/** A row of the TV list: the video's thumbnail, its title unless compact, and a lock when it needs premium. */
class VideoPlayerView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    compact: Boolean = false
) : FrameLayout(context, attrs, defStyleAttr) {
    private val thumbnail: ImageView
    private val title: TextView
    private val blocked: ImageView

    init {
        LayoutInflater.from(context).inflate(R.layout.item_video_player, this, true)
        thumbnail = findViewById(R.id.ivThumbnail)
        title = findViewById(R.id.tvTitle)
        blocked = findViewById(R.id.ivBlocked)
        // Compact is fixed when the view is constructed; bind still sets the hidden title.
        if (compact) title.visibility = GONE
    }

    fun bind(video: Video, locked: Boolean) {
        // The placeholder shows until the image loads.
        Picasso.get().load(video.thumbnailUrl).placeholder(R.drawable.ic_thumbnail_placeholder).into(thumbnail)
        title.text = video.title
        // The lock is set in both directions, so a reused row never keeps a previous lock.
        blocked.visibility = if (locked) VISIBLE else GONE
    }
}
