package cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.MediaInfo;

import java.util.function.Consumer;

import net.colorcity.loolookids.LooLooApplication;

/**
 * Stand-in for the cast receiver device (a TV with a cast receiver app), which is not rebuilt
 * here. It takes the queue of a cast session and plays its items one after another, each for its
 * stream duration (the same one again with repeat). Stopping ends the session and hands back the
 * castVideoId of the item it was on.
 */
public final class CastReceiver {
    private static Handler handler;
    private static CastQueue queue;
    private static int index;
    private static Consumer<String> onStopped;

    private CastReceiver() {
    }

    public static void load(CastQueue castQueue, Consumer<String> onSessionStopped) {
        handler = new Handler(Looper.getMainLooper());
        queue = castQueue;
        index = Math.max(castQueue.getStartIndex(), 0);
        onStopped = onSessionStopped;
        LooLooApplication.Companion.setCasting(true);
        playCurrent();
    }

    private static MediaInfo current() {
        return queue.getItems().get(index).getMedia();
    }

    private static void playCurrent() {
        handler.postDelayed(() -> {
            if (!queue.getRepeat()) {
                index = (index + 1) % queue.getItems().size();
            }
            playCurrent();
        }, current().getStreamDuration());
    }

    public static void stop() {
        if (queue == null) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        String castVideoId = current().getMetadata().getString("castVideoId");
        queue = null;
        LooLooApplication.Companion.setCasting(false);
        onStopped.accept(castVideoId);
    }
}
