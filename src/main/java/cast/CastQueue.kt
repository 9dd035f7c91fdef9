package cast

import com.google.android.gms.cast.MediaQueueItem

/** What a cast session loads: the items, the one to start at, repeat, and whether the user is premium. */
data class CastQueue(val items: List<MediaQueueItem>, val startIndex: Int, val repeat: Boolean, val premium: Boolean)
