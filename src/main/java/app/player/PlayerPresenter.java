/*
 * Lists the actions the player screen sends to its presenter: moving through the playlist, repeat,
 * the two-step screen lock, downloads and deletion, and casting. The activity builds one in
 * startPlayer and calls start once; after that, buttons, row taps and video completion drive it.
 */
package app.player;

import cast.CastQueue;

import net.colorcity.loolookids.model.Video;

public interface PlayerPresenter {
    void start();

    void next(boolean preloaded);

    void skipNext(boolean preloaded);

    void previous(boolean preloaded);

    void playAt(int position);

    void playCurrent();

    void toggleRepeat();

    void lock();

    void unlock();

    boolean isLocked();

    boolean isUnlocked();

    void setLockPending(boolean pending);

    boolean canDownload();

    void onCastSelected(boolean selected);

    CastQueue buildMediaQueue();

    void stopCast();

    EmojiHint getEmojiHint();

    void downloadVideo(Video video);

    void deleteVideo(boolean downloadAgain);

    void saveVideoId(String videoID);
}
