/*
 * Picks one video from the given list and gives the view a prepared item for it as soon as the
 * presenter is constructed. A saved identifier from the repository takes precedence over the
 * caller's start identifier, and with neither the first video is used. If the chosen identifier
 * matches no video, or the list is empty, the view is never called.
 */
package app.player;

import data.VideoRepository;

import java.util.List;

import net.colorcity.loolookids.model.Video;
import net.colorcity.loolookids.model.VideoItem;

public final class ThumbnailPresenter implements ThumbnailContract {
    private final List<Video> videos;
    private final VideoRepository repository;
    private final ThumbnailView view;

    public ThumbnailPresenter(List<Video> videos, String startId, VideoRepository repository, ThumbnailView view) {
        this.videos = videos;
        this.repository = repository;
        this.view = view;

        // Resolve starting position
        int startPosition = 0;
        String savedId = repository.getSavedVideoId();
        if (savedId != null) {
            // Once an identifier is present, a miss leaves -1 instead of falling back to 0, so
            // nothing is shown; for example, a saved id that is absent from the list also
            // suppresses any start id.
            startPosition = -1;
            for (int i = 0; i < videos.size(); i++) {
                if (savedId.equals(videos.get(i).getIdentifier())) {
                    startPosition = i;
                    break;
                }
            }
        } else if (startId != null) {
            startPosition = -1;
            for (int i = 0; i < videos.size(); i++) {
                if (startId.equals(videos.get(i).getIdentifier())) {
                    startPosition = i;
                    break;
                }
            }
        }

        VideoItem item = createVideoItem(startPosition);
        if (item != null) {
            view.showThumbnail(item);
        }
    }

    /**
     * Returns null for any out-of-range index, which covers the -1 miss; otherwise the repository
     * converts the video and the item records its list index.
     */
    private VideoItem createVideoItem(int index) {
        if (index < 0 || index >= this.videos.size()) {
            return null;
        }
        Video video = this.videos.get(index);
        VideoItem item = this.repository.toVideoItem(video);
        item.setPosition(index);
        return item;
    }
}
