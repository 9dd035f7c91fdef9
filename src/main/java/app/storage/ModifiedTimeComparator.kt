/*
 * Orders video and file pairs by the file's last-modified time, newest first, for the cached
 * playlist.
 */
package app.storage

import net.colorcity.loolookids.model.Video

import java.io.File
import java.util.Comparator

class ModifiedTimeComparator() : Comparator<Pair<Video, File>> {
    override fun compare(left: Pair<Video, File>, right: Pair<Video, File>): Int {
        return right.second.lastModified().compareTo(left.second.lastModified())
    }
}
