/*
 * Drives the player screen. It tracks the index of the current video in a shared list and decides
 * whether each play starts directly, with an ad tag, or with ads first, and only the first two
 * positions play without premium. It also manages a screen lock that unlocks in two steps, a
 * repeat mode that keeps navigation on the current video, random emoji hints drawn from the
 * current video's effects text, and a Cast queue with ad breaks. Repository writes for downloads,
 * watched state and the saved id run on a background executor, and a premium prompt from that path
 * is posted back to the main looper.
 */
package app.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.EmojiSpan;

import cast.CastQueue;

import com.google.android.gms.cast.AdBreakClipInfo;
import com.google.android.gms.cast.AdBreakInfo;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.VastAdsRequest;
import com.google.android.gms.common.images.WebImage;

import data.BackgroundExecutor;
import data.VideoRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.random.Random;

import net.colorcity.loolookids.LooLooApplication;
import net.colorcity.loolookids.model.Video;
import net.colorcity.loolookids.model.VideoItem;
import net.colorcity.loolookids.model.config.UIAdConfig;

public final class VideoPlayerPresenter implements PlayerPresenter {
    // Dependencies
    private final List<Video> videos;
    private final VideoRepository repository;
    private final PlayerView view;

    // State
    private int currentIndex;
    private boolean repeat;
    private boolean locked;
    /**
     * Fixed at construction; when true, locked starts false and lock returns early, so the screen
     * never locks.
     */
    private final boolean lockDisabled;
    /**
     * Set by the first setLockPending(true) while locked; a later setLockPending(false) then
     * unlocks, so unlocking takes both calls in that order.
     */
    private boolean unlockPending;

    // Emoji data
    private Spanned effects;
    /**
     * An empty array means no hint is available, and getEmojiHint then returns null.
     */
    private EmojiSpan[] emojiSpans = new EmojiSpan[0];
    /**
     * Lets background tasks hand view work back to the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public VideoPlayerPresenter(List<Video> videos, String startId, VideoRepository repository, PlayerView view) {
        this.videos = videos;
        this.repository = repository;
        this.view = view;

        // Determine initial state
        this.lockDisabled = repository.isLockDisabled();
        this.locked = !lockDisabled && repository.isScreenLocked();

        // Push data to view
        view.updateVideosList(videos);

        // Resolve starting position
        int startPosition = 0;
        String savedId = repository.getSavedVideoId();
        // Saved id first, then the start id, then index 0; an identifier that matches nothing
        // leaves -1, and currentVideo and currentItem then return null.
        if (savedId != null) {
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
        currentIndex = startPosition;

        // Apply lock state
        if (locked) {
            // Called even though locked is already true, so the menu is hidden and the view's
            // screen is actually locked on open.
            lock();
        }
        if (lockDisabled) {
            view.removeLockButton();
        }
    }

    @Override
    public void start() {
        // Reads the saved id before clearing it, so only the first start after a save is treated
        // as an immediate resume that skips ads.
        String savedId = repository.getSavedVideoId();
        repository.setSavedVideoId(null);
        playItem(currentVideo(), currentItem(), false, false, savedId != null);
    }

    @Override
    public void previous(boolean preloaded) {
        advance(false, preloaded);
    }

    @Override
    public void onCastSelected(boolean selected) {
        repository.updateCastState(true, selected);
        // Local playback is touched only when the app is not casting; a selection then replays the
        // current item with no ad tag, and the menu hides in either case.
        if (!LooLooApplication.Companion.isCasting()) {
            if (selected) {
                view.playVideo(currentItem(), null);
            }
            view.hideMenu();
        }
    }

    @Override
    public void toggleRepeat() {
        repeat = !repeat;
        view.drawRepeatButton(repeat);
    }

    @Override
    public void skipNext(boolean preloaded) {
        advance(true, preloaded);
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public boolean isUnlocked() {
        return !locked;
    }

    @Override
    public void setLockPending(boolean pending) {
        if (!locked) {
            return;
        }

        // Only the first pending=true arms the unlock, and pending=false with nothing armed does
        // nothing.
        if (pending && !unlockPending) {
            unlockPending = true;
        } else if (!pending && unlockPending) {
            unlock();
        }
    }

    @Override
    public void next(boolean preloaded) {
        advance(true, preloaded);
    }

    @Override
    public boolean canDownload() {
        return repository.canDownload();
    }

    @Override
    public void playAt(int position) {
        // Same free limit as next and previous: a blocked position pauses, unlocks the screen and
        // opens the premium dialog, leaving currentIndex unchanged.
        if (position >= 2 && !repository.isPremium()) {
            view.pauseVideo(true);
            view.unlockScreen();
            view.navigateToPremiumDialog();
        } else {
            currentIndex = position;
            playItem(currentVideo(), currentItem(), false, false, false);
        }
    }

    @Override
    public void stopCast() {
        repository.stopCasting();
    }

    @Override
    public void playCurrent() {
        playItem(currentVideo(), currentItem(), false, true, false);
    }

    @Override
    public EmojiHint getEmojiHint() {
        if (emojiSpans.length == 0) {
            return null;
        }

        int spanCount = emojiSpans.length;
        Random.Default rng = Random.Default;

        // Each call picks a random emoji span and returns the text it covers; emojiSpans is only
        // non-empty when effects was set by the same loadEffects call.
        EmojiSpan span = emojiSpans[rng.nextInt(spanCount)];
        Spanned text = effects;

        int start = text != null ? text.getSpanStart(span) : -1;
        int end = text != null ? text.getSpanEnd(span) : -1;
        CharSequence label = text != null ? text.subSequence(start, end) : null;

        // nextInt(40) yields 0 to 39, so the delay ranges from 30 to 69 inclusive.
        int delay = rng.nextInt(40) + 30;
        return new EmojiHint(label, delay);
    }

    @Override
    public CastQueue buildMediaQueue() {
        boolean premium = repository.isPremium();
        UIAdConfig adConfig = repository.getAdConfig();

        // Without premium the Cast queue holds only the first two videos, which matches the local
        // free limit.
        List<Video> queueVideos = videos;
        if (!premium) {
            queueVideos = CollectionsKt.take(videos, 2);
        }

        List<MediaQueueItem> queueItems = new ArrayList<>();
        int idx = 0;
        long totalDuration = 0;
        long nextAdDuration = adConfig.getAdsFrequency();
        // A start index of 0 is raised to 1, so the first queue item never gets a count-based ad.
        int adInsertPosition = adConfig.getAdStartIndex();
        if (adInsertPosition == 0) {
            adInsertPosition = 1;
        }

        for (Video video : queueVideos) {
            int currentIdx = idx++;
            MediaInfo.Builder builder = buildCastInfo(video);

            if (repository.areAdsEnabled()) {
                boolean insertAd = false;

                if (adConfig.getTimeBased()) {
                    // totalDuration is the start time of this item, because each duration is added
                    // after the item. With frequency 600 and 300-second videos, items start at 0,
                    // 300, 600 and 900; item 3 is the first to exceed 600 and gets an ad, the
                    // threshold moves to 1500, and item 6 at 1800 is next.
                    if (totalDuration > nextAdDuration) {
                        insertAd = true;
                        nextAdDuration = totalDuration + adConfig.getAdsFrequency();
                    }
                } else {
                    // Ads go on the start index and on every later index congruent to it modulo
                    // the frequency; for example, start 1 and frequency 3 give items 1, 4 and 7.
                    if (currentIdx == adInsertPosition || (currentIdx > adInsertPosition && currentIdx % adConfig.getAdsFrequency() == adInsertPosition % adConfig.getAdsFrequency())) {
                        insertAd = true;
                    }
                }

                if (insertAd) {
                    // The current time in milliseconds serves as the clip id, which links the clip
                    // to the break built below.
                    String breakID = String.valueOf(new Date().getTime());
                    String adUrl = repository.getVastAdTag(video);
                    AdBreakClipInfo adBreakInfo = new AdBreakClipInfo.Builder(breakID)
                            .setWhenSkippableInMs(AdBreakClipInfo.AD_BREAK_CLIP_NOT_SKIPPABLE)
                            .setVastAdsRequest(new VastAdsRequest.Builder().setAdTagUrl(adUrl).build())
                            .build();

                    // A break at position 0, so the unskippable ad plays before the item's
                    // content.
                    AdBreakInfo adBreak = new AdBreakInfo.Builder(0)
                            .setBreakClipIds(new String[]{breakID})
                            .setId("1")
                            .setIsWatched(false)
                            .build();

                    builder.setAdBreakClips(CollectionsKt.listOf(adBreakInfo)).setAdBreaks(CollectionsKt.listOf(adBreak));
                }
            }

            MediaInfo mediaInfo = builder.build();
            MediaQueueItem queueItem = new MediaQueueItem.Builder(mediaInfo).build();
            queueItems.add(queueItem);
            totalDuration += video.getContent().getDuration();
        }

        // The queue carries the current index, the repeat flag and the premium flag along with the
        // items.
        return new CastQueue(queueItems, currentIndex, repeat, premium);
    }

    @Override
    public void deleteVideo(boolean downloadAgain) {
        if (currentIndex >= 0 && currentIndex < videos.size()) {
            Video video = videos.get(currentIndex);
            // The watched mark and the optional re-download run off the calling thread; an invalid
            // index such as -1 does nothing.
            BackgroundExecutor.get().submit(() -> markWatched(this, video, downloadAgain));
        }
    }

    @Override
    public void unlock() {
        locked = false;
        view.hideLock();
        // Reveals the menu with a 5000 ms argument, and the pending flag is cleared last.
        view.showMenu(5000L, false);
        view.unlockScreen();
        unlockPending = false;
    }

    @Override
    public void lock() {
        if (lockDisabled) {
            return;
        }
        locked = true;
        unlockPending = false;
        view.hideMenu();
        view.lockScreen();
    }

    @Override
    public void downloadVideo(Video video) {
        BackgroundExecutor.get().submit(() -> downloadOrPrompt(this, video));
    }

    @Override
    public void saveVideoId(String videoID) {
        BackgroundExecutor.get().submit(() -> setSavedVideoId(this, videoID));
    }

    // Private methods

    private int nextIndex(boolean forward) {
        if (repeat) {
            // Repeat returns the same index in both directions, so next and previous replay the
            // current video.
            return currentIndex;
        }
        // Wraps at both ends; with 5 videos, forward from 4 gives 0, backward from 0 gives 4, and
        // forward from -1 gives 0.
        return forward
                ? (currentIndex + 1) % videos.size()
                : (currentIndex + videos.size() - 1) % videos.size();
    }

    private void advance(boolean forward, boolean preloaded) {
        int candidate = nextIndex(forward);
        // The candidate is checked before anything changes, so a blocked step keeps the index;
        // stepping backward from 0 without premium lands on the last index and is blocked whenever
        // the list has more than two videos.
        if (candidate >= 2 && !repository.isPremium()) {
            view.pauseVideo(true);
            view.unlockScreen();
            view.navigateToPremiumDialog();
        } else {
            // updateIndex recomputes the same candidate that was just checked.
            updateIndex(forward);
            playItem(currentVideo(), currentItem(), preloaded, false, false);
        }
    }

    private void playItem(Video video, VideoItem item, boolean preloaded, boolean playbackPositionAvailable, boolean immediateResume) {
        // Checked in order: preloaded, ads disabled, an immediate resume, or ads not allowed each
        // play without an ad; casting passes the cast ad tag; an available playback position
        // passes the local ad tag; otherwise playback pauses and ads play first.
        if (preloaded || !repository.areAdsEnabled() || immediateResume || !repository.canShowAds()) {
            view.playVideo(item, null);
        } else if (LooLooApplication.Companion.isCasting()) {
            view.playVideo(item, repository.getCastAdTag(video));
        } else if (playbackPositionAvailable) {
            // preloaded is always false here because the first branch catches it, so the ad tag is
            // always fetched.
            view.playVideo(item, !preloaded ? repository.getAdTag(video) : null);
        } else {
            view.pauseVideo(true);
            view.playAds();
        }
    }

    private void updateIndex(boolean forward) {
        currentIndex = nextIndex(forward);
    }

    private VideoItem loadItem(int index) {
        if (index < 0 || index >= videos.size()) {
            return null;
        }
        Video video = videos.get(index);
        VideoItem item = repository.toVideoItem(video);
        item.setPosition(index);
        // Effects are reloaded only when not casting; while casting, the previous video's spans
        // stay in place.
        if (!LooLooApplication.Companion.isCasting()) {
            loadEffects(video);
        }
        return item;
    }

    private Video currentVideo() {
        // getOrNull returns null for -1 or any other index outside the list.
        return CollectionsKt.getOrNull(videos, currentIndex);
    }

    private VideoItem currentItem() {
        return loadItem(currentIndex);
    }

    private MediaInfo.Builder buildCastInfo(Video video) {
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, video.getTitle());
        metadata.addImage(new WebImage(Uri.parse(video.getThumbnailUrl())));
        // Stored under a custom metadata key so the video's identifier travels with the queue
        // item.
        metadata.putString("castVideoId", video.getIdentifier());

        return new MediaInfo.Builder(video.getVideoCastUrl())
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("video/mp4")
                .setMetadata(metadata)
                .setStreamDuration(video.getContent().getDuration() * 1000L);
    }

    private void loadEffects(Video video) {
        // Resets both fields first, so a video with no effects or a failed parse leaves no hints
        // from the previous video.
        effects = null;
        emojiSpans = new EmojiSpan[0];
        if (video.getEffects() != null) {
            try {
                CharSequence parsed = EmojiCompat.get().process(video.getEffects());
                // Only a Spanned result is kept; any other CharSequence leaves effects null and no
                // spans.
                effects = parsed instanceof Spanned ? (Spanned) parsed : null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (effects != null) {
            emojiSpans = effects.getSpans(0, effects.length(), EmojiSpan.class);
        }
    }

    // Static helpers for background and main-thread lambdas

    private static void downloadOrPrompt(VideoPlayerPresenter presenter, Video video) {
        // Runs on the background executor; when downloading is not allowed, the prompt is posted
        // so the view calls happen on the main looper.
        if (presenter.repository.canDownload()) {
            presenter.repository.download(video);
        } else {
            presenter.mainHandler.post(() -> showPremiumPrompt(presenter));
        }
    }

    private static void showPremiumPrompt(VideoPlayerPresenter presenter) {
        presenter.view.pauseVideo(true);
        presenter.view.navigateToPremiumDialog();
    }

    private static void markWatched(VideoPlayerPresenter presenter, Video video, boolean downloadAgain) {
        // Marks the video as watched before any re-download is started.
        presenter.repository.markWatched(video);
        if (downloadAgain) {
            presenter.repository.download(video);
        }
    }

    private static void setSavedVideoId(VideoPlayerPresenter presenter, String videoID) {
        presenter.repository.setSavedVideoId(videoID);
    }
}
