/*
 * Receives the single item a thumbnail presenter chose to display.
 */
package app.player;

import net.colorcity.loolookids.model.VideoItem;

public interface ThumbnailView {
    void showThumbnail(VideoItem item);
}
