/*
 * Supplies RecyclerView rows that are each a VideoPlayerView built in code and bound to one video
 * plus a locked flag. It uses the same premium rule as the download list: without premium,
 * positions 2 and up are locked. updateItems swaps the list, refreshPremium re-reads the flag and
 * rebinds every row, and a row tap passes the video and its bind-time position to the callback.
 */
package app.player;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import data.VideoRepository;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;

import net.colorcity.loolookids.model.Video;

import kotlin.jvm.functions.Function2;

import util.AdapterUpdates;
import util.ListExtensions;

import views.VideoPlayerView;

public final class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.PlayerViewHolder> {

    private final VideoRepository repository;
    private final Function2<? super Video, ? super Integer, Unit> onVideoClicked;
    private final List<Video> videos = new ArrayList<>();
    /**
     * Cached from the repository at construction; only refreshPremium updates it.
     */
    private boolean isPremium;

    public VideoListAdapter(VideoRepository repository, Function2<? super Video, ? super Integer, Unit> onVideoClicked) {
        this.repository = repository;
        this.onVideoClicked = onVideoClicked;
        this.isPremium = repository.isPremium();
    }

    public final void updateItems(List<Video> items) {
        AdapterUpdates.dispatch(this, videos, items);
        ListExtensions.replaceContents(videos, items);
    }

    public final void refreshPremium() {
        this.isPremium = this.repository.isPremium();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public VideoListAdapter.PlayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row view is constructed directly rather than inflated from a layout, using the
        // parent's context, no attribute set and style 0.
        VideoPlayerView view = new VideoPlayerView(parent.getContext(), null, 0, false);
        return new PlayerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VideoListAdapter.PlayerViewHolder holder, int position) {
        Video video = videos.get(position);
        // For a user without premium, position 1 binds unlocked and position 2 binds locked; with
        // premium, nothing is locked.
        boolean locked = position >= 2 && !isPremium;

        holder.getPlayer().bind(video, locked);

        // The lambda captures the position of this bind, not the holder's current adapter
        // position.
        holder.itemView.setOnClickListener(v -> onVideoClicked.invoke(video, position));
    }


    public final class PlayerViewHolder extends RecyclerView.ViewHolder {
        private final VideoPlayerView player;

        public PlayerViewHolder(VideoPlayerView itemView) {
            super(itemView);
            this.player = itemView;
        }

        public final VideoPlayerView getPlayer() {
            return player;
        }
    }
}
