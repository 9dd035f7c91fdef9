/*
 * Robolectric tests that drive the player activity through its buttons, rows, dialogs and touch
 * events and check the status text, row labels and controls. All tests share the "app"
 * SharedPreferences file and a LocalRepository on it, setting premium, country and wifi-only
 * values directly. ShadowLooper advances main-looper time, so delayed menu hides, emoji hints and
 * ads run without real waiting. Background work is awaited through the single-thread
 * BackgroundExecutor. Downloads hit a local HTTP server that holds its replies on a latch, so the
 * loading state can be observed.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import app.storage.FileStore;
import app.storage.LocalRepository;

import com.google.android.gms.cast.MediaQueueItem;
import com.sun.net.httpserver.HttpServer;

import data.BackgroundExecutor;
import data.VideoRepository;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.colorcity.kidsy.R;
import net.colorcity.loolookids.LooLooApplication;
import net.colorcity.loolookids.model.AppPlaylistFeed;
import net.colorcity.loolookids.model.Video;
import net.colorcity.loolookids.model.config.AppConfigModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * This is the premium dialog's message, compared with what Screen.dialog returns.
     */
    private static final String PREMIUM = "Premium is needed to watch this video.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalRepository repository = new LocalRepository(app);

    /**
     * A zero view count keeps ads from being due when a test starts; tests also call it again
     * after changing settings.
     */
    @Before
    public void freshCounters() {
        repository.setViewCount(0);
    }

    private void setPremium() {
        // commit writes synchronously, so the next read already sees premium.
        prefs().putBoolean("premium", true).commit();
    }

    private SharedPreferences.Editor prefs() {
        return app.getSharedPreferences("app", Context.MODE_PRIVATE).edit();
    }

    private static void click(PlayerActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs the work the click posted, such as presenter callbacks and menu changes.
        ShadowLooper.idleMainLooper();
    }

    private static String status(PlayerActivity activity) {
        return Screen.text(activity.findViewById(R.id.flScreen), R.id.tvStatus);
    }

    /** Lets the main thread, then the background executor, then the main thread finish their work. */
    private static void settle() throws Exception {
        ShadowLooper.idleMainLooper();
        // The empty task finishes only after every task submitted before it, because the executor
        // has a single thread.
        BackgroundExecutor.get().submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void opensAtTheStartVideoWithItsRowsAndThumbnail() {
        // Opens the first playlist at video a2. A free user sees two free rows and two locked
        // ones.
        PlayerActivity activity = Screen.launch(null, "a2");
        assertEquals(List.of("Happy Puppy [not downloaded]", "Sleepy Cat [not downloaded]", "Big Lion [locked]",
                "Little Duck [locked]"), Screen.rows(activity));
        assertEquals("Playing: Sleepy Cat", status(activity));
        // The poster already has a drawable, the placeholder at least, before any video is
        // prepared.
        assertNotNull(((ImageView) activity.findViewById(R.id.ivPoster)).getDrawable());

        // A playlist id selects that playlist, and an unknown start id leaves the status empty.
        assertEquals("Playing: ABC Song", status(Screen.launch("songs", null)));
        assertEquals("", status(Screen.launch("songs", "unknown")));
    }

    @Test
    public void nextAndPreviousWrapRepeatAndStopAtTheFreeLimit() {
        PlayerActivity activity = Screen.launch(null, "a1");
        // For a free user, previous from the first video wraps to a locked one, so the premium
        // dialog appears and playback stays put.
        click(activity, R.id.btnPrevious);
        assertEquals(PREMIUM, Screen.dialog());
        assertEquals("Playing: Happy Puppy", status(activity));
        click(activity, R.id.btnNext);
        assertEquals("Playing: Sleepy Cat", status(activity));
        // Completion skips forward to Big Lion, which is locked, so Sleepy Cat stays.
        shadowOf((VideoView) activity.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
        ShadowLooper.idleMainLooper();
        assertEquals("Playing: Sleepy Cat", status(activity));

        setPremium();
        freshCounters();
        // As premium, next wraps from the last video to the first and previous wraps back; with
        // repeat on, next replays the same video.
        activity = Screen.launch(null, "a4");
        click(activity, R.id.btnNext);
        assertEquals("Playing: Happy Puppy", status(activity));
        click(activity, R.id.btnPrevious);
        assertEquals("Playing: Little Duck", status(activity));
        click(activity, R.id.btnRepeat);
        click(activity, R.id.btnNext);
        assertEquals("Playing: Little Duck", status(activity));
    }

    @Test
    public void tappingARowPlaysItOrAsksForPremium() {
        PlayerActivity activity = Screen.launch(null, null);
        // Row 1 is free and plays; row 2 is locked and shows the premium dialog instead.
        Screen.row(activity, 1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Playing: Sleepy Cat", status(activity));
        Screen.row(activity, 2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(PREMIUM, Screen.dialog());
        assertEquals("Playing: Sleepy Cat", status(activity));
    }

    @Test
    public void repeatButtonToggles() {
        PlayerActivity activity = Screen.launch(null, null);
        click(activity, R.id.btnRepeat);
        assertTrue(Screen.controls(activity).contains("Repeat: on"));
        click(activity, R.id.btnRepeat);
        assertTrue(Screen.controls(activity).contains("Repeat: off"));
    }

    private static void touch(View view, int action) {
        // A single-pointer event at (1, 1) with down time 0; only the action matters to the
        // overlay.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    @Test
    public void lockHidesTheMenuAndUnlocksInTwoSteps() {
        PlayerActivity activity = Screen.launch(null, null);
        View overlay = activity.findViewById(R.id.vLockOverlay);
        // Locking hides every control, shows the overlay and makes back do nothing.
        click(activity, R.id.btnLock);
        assertEquals(List.of(), Screen.controls(activity));
        assertTrue(overlay.isShown());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // An up without a down leaves the screen locked; a full press unlocks it, shows the menu
        // and hides it again after 5 s.
        touch(overlay, MotionEvent.ACTION_UP);
        assertTrue(overlay.isShown());
        touch(overlay, MotionEvent.ACTION_DOWN);
        touch(overlay, MotionEvent.ACTION_UP);
        assertFalse(overlay.isShown());
        assertTrue(Screen.controls(activity).contains("Lock"));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(List.of(), Screen.controls(activity));
    }

    @Test
    public void dueAdsPlayBeforeTheVideoUnlessAdsAreOff() {
        PlayerActivity activity = Screen.launch(null, null);
        // With the view count at 4, the next start makes ads due. The ads finish within 5 s of
        // looper time, and the counter grows by one.
        repository.setViewCount(4);
        int ads = repository.getAdCounter();
        click(activity, R.id.btnNext);
        assertEquals("Ad playing", status(activity));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("Playing: Sleepy Cat", status(activity));
        assertEquals(ads + 1, repository.getAdCounter());

        AppConfigModel config = repository.getConfig();
        // The copy follows the AdsConfig field order: ads disabled, count-based, no frequency
        // maps, default frequency 1, start index 1, no tags. After this, videos play with no ad.
        repository.saveConfig(config.copy(config.getLanguages(), config.getAdsConfig().copy(false, false, null, null, 1, 1,
                null, null, null)));
        click(activity, R.id.btnPrevious);
        assertEquals("Playing: Happy Puppy", status(activity));
    }

    @Test
    public void castingLoadsTheQueueAndStoppingResumesThereWithoutAds() throws Exception {
        PlayerActivity activity = Screen.launch(null, "a1");
        click(activity, R.id.btnCast);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing the only device starts casting and replaces the status.
        shadowOf(chooser).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertTrue(LooLooApplication.Companion.isCasting());
        assertEquals("Casting", status(activity));

        // 121 seconds of cast playback move the queue on to the second video. The view count is
        // set so ads would be due, yet the resumed video plays directly.
        ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS);
        repository.setViewCount(4);
        click(activity, R.id.btnStopCast);
        // Stopping hops through the background executor before the player is rebuilt, so both
        // threads must settle.
        settle();
        assertFalse(LooLooApplication.Companion.isCasting());
        assertEquals("Playing: Sleepy Cat", status(activity));
    }

    /** Indices of the queue's items that carry an ad break. */
    private static List<Integer> adBreaks(List<MediaQueueItem> items) {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getMedia().getAdBreaks() != null) {
                indices.add(i);
            }
        }
        return indices;
    }

    @Test
    public void mediaQueuePlacesAdBreaksByCountOrTimeAndHoldsTwoItemsForFreeUsers() {
        PlayerActivity activity = Screen.launch(null, null);
        List<Video> videos = new ArrayList<>();
        for (AppPlaylistFeed playlist : repository.getFeed().getFeeds()) {
            videos.addAll(playlist.getFeed().getShortFormVideos());
        }
        VideoRepository videoRepository = new VideoRepository(app, repository);
        // A free user's queue holds only two items, even with every playlist's videos passed in.
        assertEquals(2, new VideoPlayerPresenter(videos, null, videoRepository, activity).buildMediaQueue().getItems().size());

        setPremium();
        // With premium and country US, count-based ads put breaks on items 1, 4 and 7. Each item
        // carries its video id and the mp4 content type.
        prefs().putString("country", "US").commit();
        List<MediaQueueItem> queue = new VideoPlayerPresenter(videos, null, videoRepository, activity).buildMediaQueue().getItems();
        assertEquals(List.of(1, 4, 7), adBreaks(queue));
        assertEquals("a2", queue.get(1).getMedia().getMetadata().getString("castVideoId"));
        assertEquals("video/mp4", queue.get(1).getMedia().getContentType());

        AppConfigModel config = repository.getConfig();
        // Time-based frequency 300 with start index 1 moves the breaks to items 3, 5 and 7.
        repository.saveConfig(config.copy(config.getLanguages(), config.getAdsConfig().copy(true, true, null, null, 300, 1,
                null, null, null)));
        queue = new VideoPlayerPresenter(videos, null, videoRepository, activity).buildMediaQueue().getItems();
        assertEquals(List.of(3, 5, 7), adBreaks(queue));
    }

    /** Serves the stand-in media files, each response held until the latch opens. */
    private static HttpServer serveMedia(CountDownLatch open) throws Exception {
        // Files are read from stubs/media by the request path, before the reply waits on the
        // latch.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(Path.of("stubs/media", exchange.getRequestURI().getPath()));
            try {
                // Blocks the server's handler thread, so the download's stream waits mid-request
                // and the row stays in its loading state.
                open.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Taps the first row's download icon, as a premium user with the server up, and waits for it. */
    private File downloadFirstRow(PlayerActivity activity) throws Exception {
        CountDownLatch open = new CountDownLatch(1);
        HttpServer server = serveMedia(open);
        try {
            Screen.row(activity, 0).findViewById(R.id.ivState).performClick();
            // Polls for up to 500 × 10 ms, or 5 seconds. Each pass idles the main looper so the
            // posted loading ids reach the adapter.
            for (int i = 0; i < 500 && !Screen.rows(activity).get(0).endsWith("[loading]"); i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("Happy Puppy [loading]", Screen.rows(activity).get(0));
        } finally {
            // Runs even when the assertion fails, so the background thread is never left waiting.
            // settle then lets the download finish before the server stops.
            open.countDown();
            settle();
            server.stop(0);
        }
        // Index 0 is the internal-storage copy that the download writes.
        return FileStore.INSTANCE.videoFiles(app, "a1.mp4").get(0);
    }

    @Test
    public void downloadFetchesTheFileForPremiumOnAnAllowedConnection() throws Exception {
        PlayerActivity activity = Screen.launch(null, null);
        // A free user tapping the download icon gets the premium dialog.
        Screen.row(activity, 0).findViewById(R.id.ivState).performClick();
        settle();
        assertEquals(PREMIUM, Screen.dialog());

        setPremium();
        // Even for premium, the wifi-only setting blocks downloading on the test's connection.
        prefs().putBoolean("wifi_only", true).commit();
        ShadowAlertDialog.reset();
        Screen.row(activity, 0).findViewById(R.id.ivState).performClick();
        settle();
        assertEquals(PREMIUM, Screen.dialog());

        prefs().putBoolean("wifi_only", false).commit();
        File file = downloadFirstRow(activity);
        assertEquals("Happy Puppy [downloaded]", Screen.rows(activity).get(0));
        // The saved file has exactly the size of the file served.
        assertEquals(Files.size(Path.of("stubs/media/clip.mp4")), file.length());
    }

    @Test
    public void deleteRemovesTheCurrentVideosDownload() throws Exception {
        setPremium();
        PlayerActivity activity = Screen.launch(null, null);
        File file = downloadFirstRow(activity);
        click(activity, R.id.btnDelete);
        // The negative button deletes without downloading again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(file.exists());
        assertEquals("Happy Puppy [not downloaded]", Screen.rows(activity).get(0));
    }

    @Test
    public void emojiHintShowsAfterItsDelay() {
        PlayerActivity activity = Screen.launch(null, "a1");
        View emoji = activity.findViewById(R.id.tvEmoji);
        // The hint is still hidden after 29 s and shows one of two labels by 70 s.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertFalse(emoji.isShown());
        ShadowLooper.idleMainLooper(41, TimeUnit.SECONDS);
        assertTrue(List.of("\uD83D\uDC36", "\uD83D\uDC3E").contains(Screen.text(activity.findViewById(R.id.flScreen), R.id.tvEmoji)));

        // Moving to the next video hides the hint, and none appears within the next 70 s.
        click(activity, R.id.btnNext);
        ShadowLooper.idleMainLooper(70, TimeUnit.SECONDS);
        assertFalse(emoji.isShown());
    }

    @Test
    public void tvDrawsItsRowsWithoutLockOrDownloads() {
        // Setting the leanback feature makes the activity use the TV list, which labels rows free
        // or locked and removes the lock button.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        PlayerActivity activity = Screen.launch(null, null);
        assertEquals(List.of("Happy Puppy [free]", "Sleepy Cat [free]", "Big Lion [locked]", "Little Duck [locked]"),
                Screen.rows(activity));
        assertFalse(Screen.controls(activity).contains("Lock"));
    }
}
