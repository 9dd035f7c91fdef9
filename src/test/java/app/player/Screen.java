/*
 * Launches PlayerActivity under Robolectric with playlist and video extras and turns what the
 * screen shows into plain strings that tests can print or compare as text. Call launch first:
 * every reader either takes the activity it returns or, in the case of dialog, reads Robolectric's
 * record of the latest alert dialog. rows forces a measure and layout of the list before reading
 * its children, and row and describe reach the list only through rows, so they also see bound
 * rows. describe joins rows, the status text, the visible menu controls, the lock overlay, the
 * emoji hint and the dialog into one multi-line report.
 */
package app.player;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.colorcity.kidsy.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import views.VideoPlayerView;

/** Starts the player screen as the launcher does, and reads it as a user sees it. */
final class Screen {
    private Screen() {
    }

    /**
     * setup() takes the activity through create, start and resume. Idling the main looper
     * afterwards runs whatever that startup posted, so callers see the screen after its first
     * queued work rather than partway through startup. A null id is put as a null extra.
     */
    static PlayerActivity launch(String playlistId, String videoId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra(PlayerActivity.EXTRA_PLAYLIST_ID, playlistId)
                .putExtra(PlayerActivity.EXTRA_VIDEO_ID, videoId);
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Checks only the view's own visibility flag, not its parents'. It throws NullPointerException
     * when no view under parent has the id.
     */
    static boolean visible(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * String.valueOf receives the CharSequence as an Object, so any spans are dropped and the
     * result is plain text.
     */
    static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    /** Each row as "title [state]"; the list is laid out first, which binds its rows. */
    static List<String> rows(PlayerActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rvVideos);
        // The list gets an exact 2000 by 300 pixel box. Only the rows its layout manager places
        // inside that box become children, so later rows of a long list are left out of the
        // result.
        list.measure(makeMeasureSpec(2000, EXACTLY), makeMeasureSpec(300, EXACTLY));
        list.layout(0, 0, 2000, 300);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The checks run in this order and the first match wins. A visible lock icon beats
            // everything, and a VideoPlayerView row is free whatever its icons show; only after
            // those do the loading view and the state icon count. For example, a plain row with
            // the lock and loading views hidden but ivState visible reads "not downloaded"; with
            // ivState hidden as well it reads "downloaded".
            String state = visible(row, R.id.ivBlocked) ? "locked"
                    : row instanceof VideoPlayerView ? "free"
                    : visible(row, R.id.vLoading) ? "loading"
                    : visible(row, R.id.ivState) ? "not downloaded" : "downloaded";
            rows.add(text(row, R.id.tvTitle) + " [" + state + "]");
        }
        return rows;
    }

    static View row(PlayerActivity activity, int position) {
        // Called only for its layout pass. The position is a child index among the rows bound in
        // that box, not an adapter position, and it gives null past the last child.
        rows(activity);
        return ((RecyclerView) activity.findViewById(R.id.rvVideos)).getChildAt(position);
    }

    static List<String> controls(PlayerActivity activity) {
        List<String> controls = new ArrayList<>();
        ViewGroup menu = activity.findViewById(R.id.llMenu);
        // isShown also checks every ancestor, so a hidden menu, or a hidden parent of it, yields
        // an empty list. Each visible child is cast to TextView, so a visible child of any other
        // kind throws.
        for (int i = 0; menu.isShown() && i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i).getVisibility() == View.VISIBLE) {
                controls.add(String.valueOf(((TextView) menu.getChildAt(i)).getText()));
            }
        }
        return controls;
    }

    /** The message (or else the title) of the dialog on top, or null. */
    static String dialog() {
        // Robolectric keeps the last alert dialog created even after it is dismissed, which is why
        // isShowing is checked.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        CharSequence message = shadowOf(dialog).getMessage();
        // A dialog with neither a message nor a title gives the string "null". No dialog at all
        // gives null itself, which describe also prints as "null".
        return String.valueOf(message != null ? message : shadowOf(dialog).getTitle());
    }

    static String describe(PlayerActivity activity) {
        // rows runs first and lays out the list. The emoji hint text is read only while that view
        // is visible.
        View screen = activity.getWindow().getDecorView();
        return "Rows: " + rows(activity)
                + "\nStatus: " + text(screen, R.id.tvStatus)
                + "\nControls: " + controls(activity)
                + "\nLock overlay: " + (visible(screen, R.id.vLockOverlay) ? "shown" : "hidden")
                + "\nEmoji hint: " + (visible(screen, R.id.tvEmoji) ? text(screen, R.id.tvEmoji) : "none")
                + "\nDialog: " + dialog();
    }
}
