/*
 * Plays one playlist on one screen. onCreate picks the playlist's videos from the stored feed and
 * sets up the row adapter: the plain list on TV, the downloadable list elsewhere. It then connects
 * every control to the presenter, and startPlayer builds that presenter. The presenter drives the
 * screen back through the PlayerView and ThumbnailView methods. Video completion, ad completion
 * and the cast stop callback also re-enter the presenter. Every listener reads the presenter field
 * when it fires, so all of them follow the new presenter that startPlayer builds after casting
 * stops. A main-looper handler owns the delayed menu hide and the emoji reveal.
 */
package app.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ads.AdPlayer;

import app.storage.LocalRepository;

import cast.CastReceiver;

import com.squareup.picasso.Picasso;

import data.BackgroundExecutor;
import data.VideoRepository;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import net.colorcity.kidsy.R;
import net.colorcity.loolookids.LooLooApplication;
import net.colorcity.loolookids.model.AppPlaylistFeed;
import net.colorcity.loolookids.model.AppVideosFeed;
import net.colorcity.loolookids.model.Video;
import net.colorcity.loolookids.model.VideoItem;

/**
 * The player screen: plays a playlist of the feed, with the playlist's rows below the video.
 * Optional extras: the playlist id (else the feed's first playlist) and the video to start at.
 */
public final class PlayerActivity extends Activity implements PlayerView, ThumbnailView {
    public static final String EXTRA_PLAYLIST_ID = "playlistId";
    public static final String EXTRA_VIDEO_ID = "videoId";

    /**
     * Everything posted here runs on the main thread, and onDestroy removes all of it at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each runnable is kept as one instance so removeCallbacks can cancel exactly the pending hide
     * or reveal and nothing else.
     */
    private final Runnable hideMenuLater = this::hideMenu;
    private final Runnable showEmoji = () -> getEmoji().setVisibility(View.VISIBLE);

    private VideoRepository repository;
    private List<Video> videos;
    private PlayerPresenter presenter;
    private VideoDownloadAdapter downloadAdapter;
    private VideoListAdapter listAdapter;
    private VideoView videoView;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        videoView = findViewById(R.id.videoView);
        status = findViewById(R.id.tvStatus);
        LocalRepository localRepository = new LocalRepository(getApplicationContext());
        repository = new VideoRepository(getApplicationContext(), localRepository);
        // The feed is read once, and this list is shared by both presenters; a null or empty feed
        // gives an empty list.
        videos = playlistVideos(localRepository.getFeed(), getIntent().getStringExtra(EXTRA_PLAYLIST_ID));

        RecyclerView rows = findViewById(R.id.rvVideos);
        rows.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // The gap is 8 dp converted to pixels, for example 16 px at density 2.0; the cast to int
        // drops any fraction.
        rows.addItemDecoration(new SpacingDecoration((int) (8 * getResources().getDisplayMetrics().density)));
        // Only one adapter is ever created, and updateVideosList relies on exactly one of the two
        // fields being non-null.
        if (LooLooApplication.Companion.isTv()) {
            listAdapter = new VideoListAdapter(repository, this::onRowClicked);
            rows.setAdapter(listAdapter);
        } else {
            // presenter is still null at this point; the download callback reads it only when
            // tapped, after startPlayer has run.
            downloadAdapter = new VideoDownloadAdapter(repository, this::onRowClicked, video -> {
                presenter.downloadVideo(video);
                return Unit.INSTANCE;
            });
            // Only the downloadable list shows loading states, so only this branch listens for the
            // set of downloading ids, which arrives on the main thread.
            repository.setOnDownloadsChanged(ids -> {
                downloadAdapter.setLoadingIds(ids);
                return Unit.INSTANCE;
            });
            rows.setAdapter(downloadAdapter);
        }

        findViewById(R.id.btnPrevious).setOnClickListener(v -> presenter.previous(false));
        findViewById(R.id.btnNext).setOnClickListener(v -> presenter.next(false));
        findViewById(R.id.btnRepeat).setOnClickListener(v -> presenter.toggleRepeat());
        findViewById(R.id.btnLock).setOnClickListener(v -> presenter.lock());
        findViewById(R.id.btnCast).setOnClickListener(v -> showCastChooser());
        findViewById(R.id.btnStopCast).setOnClickListener(v -> presenter.stopCast());
        findViewById(R.id.btnDelete).setOnClickListener(v -> confirmDelete());
        // A tap on the screen shows the controls for 5 seconds, but does nothing while the screen
        // is locked.
        findViewById(R.id.flScreen).setOnClickListener(v -> {
            if (presenter.isUnlocked()) {
                showMenu(5000L, false);
            }
        });
        findViewById(R.id.vLockOverlay).setOnTouchListener(this::onLockTouched);
        // The poster covers the video until the video is prepared.
        videoView.setOnPreparedListener(player -> findViewById(R.id.ivPoster).setVisibility(View.GONE));
        // A video that plays to its end moves on as a skip, and the presenter decides what plays
        // next.
        videoView.setOnCompletionListener(player -> presenter.skipNext(false));
        // This must come last: presenter.start calls back into the views and adapters set up
        // above.
        startPlayer();
    }

    @Override
    protected void onDestroy() {
        // Removes the pending menu hide and emoji reveal so neither runs after the screen is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A locked screen keeps the child in the player.
        if (!presenter.isLocked()) {
            super.onBackPressed();
        }
    }

    /**
     * Also called again after casting stops, which builds fresh presenters on the same repository;
     * the thumbnail presenter is not kept in a field.
     */
    private void startPlayer() {
        String startId = getIntent().getStringExtra(EXTRA_VIDEO_ID);
        presenter = new VideoPlayerPresenter(videos, startId, repository, this);
        new ThumbnailPresenter(videos, startId, repository, this);
        presenter.start();
    }

    /**
     * Falls back to the first playlist when the id is null or matches none. For example, "songs"
     * picks that playlist and null picks the first.
     */
    private static List<Video> playlistVideos(AppVideosFeed feed, String playlistId) {
        if (feed == null || feed.getFeeds().isEmpty()) {
            return new ArrayList<>();
        }
        for (AppPlaylistFeed playlist : feed.getFeeds()) {
            if (playlist.getPlaylist().getId().equals(playlistId)) {
                return playlist.getFeed().getShortFormVideos();
            }
        }
        return feed.getFeeds().get(0).getFeed().getShortFormVideos();
    }

    /**
     * This matches the Kotlin row callback (Video, Int) -> Unit; the boxed position unboxes into
     * playAt, and Unit is returned because the function type requires it.
     */
    private Unit onRowClicked(Video video, Integer position) {
        presenter.playAt(position);
        return Unit.INSTANCE;
    }

    /**
     * Down marks an unlock as pending and up clears it, so the presenter sees the whole press.
     * Returning true consumes every event, so nothing under the overlay reacts.
     */
    private boolean onLockTouched(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            presenter.setLockPending(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            presenter.setLockPending(false);
        }
        return true;
    }

    /**
     * The dialog offers a single device; it shows as checked (index 0) while cast is selected and
     * as unchecked (-1) otherwise.
     */
    private void showCastChooser() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.cast)
                .setSingleChoiceItems(new CharSequence[] {getString(R.string.cast_device)},
                        repository.isCastSelected() ? 0 : -1, (dialog, which) -> {
                            dialog.dismiss();
                            // The presenter is told of the selection before the queue is built
                            // from its state; onCastStopped later brings playback back to this
                            // screen.
                            presenter.onCastSelected(true);
                            CastReceiver.load(presenter.buildMediaQueue(), this::onCastStopped);
                            status.setText(R.string.casting);
                        })
                .show();
    }

    /**
     * The saved id is set on the background executor; the player is built again after it, to
     * resume at the cast video.
     */
    private void onCastStopped(String castVideoId) {
        presenter.saveVideoId(castVideoId);
        // The background executor runs one task at a time in submission order, so this empty task
        // finishes only after the save; the player is then rebuilt on the main thread.
        BackgroundExecutor.get().execute(() -> runOnUiThread(this::startPlayer));
    }

    /**
     * Delete alone only removes the download; the second button appears only when downloading is
     * allowed right now, and it deletes and then fetches again.
     */
    private void confirmDelete() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.delete_download)
                .setNegativeButton(R.string.delete, (d, which) -> presenter.deleteVideo(false));
        if (presenter.canDownload()) {
            dialog.setPositiveButton(R.string.download_again, (d, which) -> presenter.deleteVideo(true));
        }
        dialog.show();
    }

    private TextView getEmoji() {
        return findViewById(R.id.tvEmoji);
    }

    @Override
    public void showThumbnail(VideoItem item) {
        Picasso.get().load(item.getThumbnail()).placeholder(R.drawable.ic_thumbnail_placeholder)
                .into((ImageView) findViewById(R.id.ivPoster));
    }

    @Override
    public void updateVideosList(List<Video> list) {
        if (listAdapter != null) {
            listAdapter.updateItems(list);
        } else {
            downloadAdapter.updateItems(list);
        }
    }

    /**
     * The previous video's emoji hint is cancelled and hidden first. An ad tag then takes priority
     * over the item, and a null item stops playback and clears the status. Otherwise the start is
     * counted toward ads and the path plays, as a local file or a URL.
     */
    @Override
    public void playVideo(VideoItem item, String adTag) {
        handler.removeCallbacks(showEmoji);
        getEmoji().setVisibility(View.GONE);
        if (adTag != null) {
            playAds(adTag);
        } else if (item == null) {
            videoView.stopPlayback();
            status.setText(null);
        } else {
            // Each counted start feeds canShowAds; with a count frequency of 5, the fifth start
            // makes ads due.
            repository.countView();
            status.setText(getString(R.string.now_playing, item.getTitle()));
            videoView.setVideoPath(item.getPath());
            videoView.start();
            EmojiHint hint = presenter.getEmojiHint();
            if (hint != null) {
                getEmoji().setText(hint.getLabel());
                // The delay is in seconds, and the long multiply avoids int overflow; for example,
                // 30 becomes 30000 ms.
                handler.postDelayed(showEmoji, hint.getDelay() * 1000L);
            }
        }
    }

    @Override
    public void pauseVideo(boolean keepPaused) {
        videoView.pause();
    }

    @Override
    public void playAds() {
        // The general ad tag is used here, not one tied to the current video.
        playAds(repository.getAdTag(null));
    }

    private void playAds(String adTag) {
        status.setText(R.string.ad_playing);
        // When the ads end, the ad counter grows and the view count drops to 0; only then does the
        // waiting video play.
        AdPlayer.play(adTag, () -> {
            repository.adsShown();
            presenter.playCurrent();
        });
    }

    @Override
    public void showMenu(long hideAfterMs, boolean keepVisible) {
        findViewById(R.id.llMenu).setVisibility(View.VISIBLE);
        // This restarts the timer: a tap at 0 s hides the menu at 5 s, and another tap at 3 s
        // moves the hide to 8 s.
        handler.removeCallbacks(hideMenuLater);
        if (!keepVisible) {
            handler.postDelayed(hideMenuLater, hideAfterMs);
        }
    }

    @Override
    public void hideMenu() {
        findViewById(R.id.llMenu).setVisibility(View.GONE);
    }

    @Override
    public void drawRepeatButton(boolean repeat) {
        ((TextView) findViewById(R.id.btnRepeat)).setText(repeat ? R.string.repeat_on : R.string.repeat_off);
    }

    @Override
    public void lockScreen() {
        repository.setScreenLocked(true);
        findViewById(R.id.vLockOverlay).setVisibility(View.VISIBLE);
    }

    @Override
    public void unlockScreen() {
        // Only the stored state changes here; the overlay stays until hideLock.
        repository.setScreenLocked(false);
    }

    @Override
    public void hideLock() {
        findViewById(R.id.vLockOverlay).setVisibility(View.GONE);
    }

    @Override
    public void removeLockButton() {
        findViewById(R.id.btnLock).setVisibility(View.GONE);
    }

    @Override
    public void navigateToPremiumDialog() {
        // OK only closes the dialog and changes nothing else.
        new AlertDialog.Builder(this).setMessage(R.string.premium_needed).setPositiveButton(android.R.string.ok, null).show();
    }
}
