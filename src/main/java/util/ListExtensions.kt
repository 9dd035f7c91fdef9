/*
 * Provides small helpers for lists and feeds; JvmName exposes the top-level functions to Java as
 * static methods of ListExtensions.
 */
@file:JvmName("ListExtensions")

package util

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import net.colorcity.loolookids.model.AppVideosFeed
import net.colorcity.loolookids.model.Video

/**
 * A null feed never matches, and the comparison is exact, with no case folding.
 */
fun matchesLanguage(feed: AppVideosFeed?, language: String?) = feed != null && feed.language == language

/**
 * Replaces the contents in place, so every holder of this list sees the new items.
 */
fun <T> MutableList<T>.replaceContents(items: List<T>) {
    clear()
    addAll(items)
}

object AdapterUpdates {
    /** Tells the adapter what changes from the old list to the new one, matching videos by identifier. */
    @JvmStatic
    fun dispatch(adapter: RecyclerView.Adapter<*>, old: List<Video>, new: List<Video>) {
        // Identity is the identifier and content is data-class equality. So a video whose title
        // changed keeps its row and gets a change, and a new identifier gets an insert.
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = new.size
            override fun areItemsTheSame(oldPosition: Int, newPosition: Int) =
                old[oldPosition].identifier == new[newPosition].identifier
            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) = old[oldPosition] == new[newPosition]
        }).dispatchUpdatesTo(adapter)
    }
}
