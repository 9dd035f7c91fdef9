package ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the ad service's player (the ad SDK and its ad server are not rebuilt here): it
 * takes an ad tag, plays for LENGTH_MS, and reports completion on the main thread.
 */
public final class AdPlayer {
    public static final long LENGTH_MS = 5000;

    private AdPlayer() {
    }

    public static void play(String adTag, Runnable onComplete) {
        Log.i("AdPlayer", "playing the ads of " + adTag);
        new Handler(Looper.getMainLooper()).postDelayed(onComplete, LENGTH_MS);
    }
}
