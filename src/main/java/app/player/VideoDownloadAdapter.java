/*
 * Backs a RecyclerView of video rows, each showing a thumbnail, a title and a status icon for the
 * states locked, loading, downloadable or downloaded. The list, the premium flag and the set of
 * loading identifiers are held here. They change through updateItems, refreshPremium and
 * setLoadingIds, and the last two rebind every row. Taps go to the two callbacks: a row tap passes
 * the video and its position, and a tap on the download icon passes the video.
 */
package app.player;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import data.VideoRepository;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.colorcity.kidsy.R;
import net.colorcity.loolookids.model.Video;

import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import util.AdapterUpdates;
import util.ListExtensions;

public final class VideoDownloadAdapter extends RecyclerView.Adapter<VideoDownloadAdapter.VideoViewHolder> {
    private final VideoRepository repository;
    /**
     * Invoked with the video and the adapter position captured when the row was bound.
     */
    private final Function2<? super Video, ? super Integer, Unit> onVideoClicked;
    private final Function1<? super Video, Unit> onDownloadClicked;
    private final List<Video> videos = new ArrayList<>();
    /**
     * Read once at construction; later changes only reach the rows after refreshPremium is called.
     */
    private boolean isPremium;
    /**
     * Identifiers of videos shown with a spinner; starts empty, so no row shows loading until
     * setLoadingIds is called.
     */
    private Set<String> loadingIds = SetsKt.emptySet();

    public VideoDownloadAdapter(
            VideoRepository repository,
            Function2<? super Video, ? super Integer, Unit> onVideoClicked,
            Function1<? super Video, Unit> onDownloadClicked) {
        this.repository = repository;
        this.onVideoClicked = onVideoClicked;
        this.onDownloadClicked = onDownloadClicked;
        this.isPremium = repository.isPremium();
    }

    public final void setLoadingIds(Set<String> ids) {
        this.loadingIds = ids;
        notifyDataSetChanged();
    }

    /**
     * The dispatch is handed the stored list while it still holds the previous contents; the
     * replacement comes afterwards, so both old and new items are available to it.
     */
    public final void updateItems(List<Video> items) {
        AdapterUpdates.dispatch(this, this.videos, items);
        ListExtensions.replaceContents(this.videos, items);
    }

    public final void refreshPremium() {
        this.isPremium = this.repository.isPremium();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.videos.size();
    }

    @Override
    public VideoDownloadAdapter.VideoViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_video_player, container, false);
        return new VideoDownloadAdapter.VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VideoDownloadAdapter.VideoViewHolder holder, int position) {
        final Video video = this.videos.get(position);
        // Without premium only positions 0 and 1 are free; for example, position 1 binds unlocked
        // and position 2 binds locked.
        boolean locked = position >= 2 && !this.isPremium;

        holder.getBlocked().setVisibility(locked ? View.VISIBLE : View.GONE);
        // Picasso may still be loading an image for the video this recycled view showed before;
        // cancelling first stops that result from landing on this row.
        Picasso.get().cancelRequest(holder.getThumbnail());
        Picasso.get()
            .load(video.getThumbnailUrl())
            .placeholder(R.drawable.ic_thumbnail_placeholder)
            .into(holder.getThumbnail());
        holder.getTitle().setText(video.getTitle());
        // The branch order sets precedence: locked beats loading, loading beats not downloaded,
        // and a downloaded video shows no state icon at all.
        if (locked) {
            holder.getState().setImageResource(R.drawable.ic_video_locked);
            holder.getState().setVisibility(View.VISIBLE);
            holder.getLoading().setVisibility(View.GONE);
            // Clears a download listener that an earlier binding of this recycled view may have
            // set, so a locked row's icon does nothing.
            holder.getState().setOnClickListener(null);
            holder.getState().setClickable(false);
        } else if (this.loadingIds.contains(video.getIdentifier())) {
            holder.getLoading().setVisibility(View.VISIBLE);
            holder.getState().setVisibility(View.GONE);
        } else if (!this.repository.isDownloaded(video)) {
            holder.getState().setImageResource(R.drawable.ic_video_not_downloaded);
            holder.getState().setVisibility(View.VISIBLE);
            holder.getLoading().setVisibility(View.GONE);
            // Only the not-downloaded state wires the icon to the download callback.
            holder.getState().setOnClickListener(view -> VideoDownloadAdapter.onDownloadClick(this, video, view));
        } else {
            holder.getState().setVisibility(View.GONE);
            holder.getLoading().setVisibility(View.GONE);
        }

        // Every row, locked ones included, forwards taps; the position passed is the one this bind
        // received.
        holder.itemView.setOnClickListener(view -> VideoDownloadAdapter.onVideoClick(this, video, position, view));
    }

    private static final void onDownloadClick(VideoDownloadAdapter adapter, Video video, View view) {
        adapter.onDownloadClicked.invoke(video);
    }

    private static final void onVideoClick(VideoDownloadAdapter adapter, Video video, int position, View view) {
        adapter.onVideoClicked.invoke(video, position);
    }

    /**
     * Looks up the five child views from the item layout once per holder, so binding does no view
     * searches.
     */
    public final class VideoViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnail;
        private final ImageView blocked;
        private final ImageView state;
        private final View loading;
        private final TextView title;

        public VideoViewHolder(View itemView) {
            super(itemView);
            this.thumbnail = itemView.findViewById(R.id.ivThumbnail);
            this.blocked = itemView.findViewById(R.id.ivBlocked);
            this.state = itemView.findViewById(R.id.ivState);
            this.loading = itemView.findViewById(R.id.vLoading);
            this.title = itemView.findViewById(R.id.tvTitle);
        }

        public final ImageView getBlocked() {
            return this.blocked;
        }

        public final ImageView getState() {
            return this.state;
        }

        public final ImageView getThumbnail() {
            return this.thumbnail;
        }

        public final TextView getTitle() {
            return this.title;
        }

        public final View getLoading() {
            return this.loading;
        }
    }
}
