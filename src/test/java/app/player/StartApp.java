/*
 * Runs the screen report as a JUnit method so that the Robolectric runner supplies the Android
 * environment; nothing is asserted, and the printed text is the whole result.
 */
package app.player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Not a test: the README's start command. It launches the player screen under Robolectric, with
 * the extras -Dplaylist and -Dvideo when given, and prints what the screen shows, again after
 * -Dseconds of its clock when given.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // An absent system property comes back as null, so the activity then gets null extras.
        PlayerActivity activity = Screen.launch(System.getProperty("playlist"), System.getProperty("video"));
        System.out.println(Screen.describe(activity));
        String seconds = System.getProperty("seconds");
        if (seconds != null) {
            // A value that is not a whole number throws NumberFormatException and fails the run.
            // Otherwise the main looper's clock moves that many seconds ahead, running the tasks
            // that fall due in between.
            ShadowLooper.idleMainLooper(Long.parseLong(seconds), TimeUnit.SECONDS);
            System.out.println("\nAfter " + seconds + " s:\n" + Screen.describe(activity));
        }
    }
}
