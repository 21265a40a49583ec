/*
 * Runs the app under Robolectric for a set time. It starts the manifest's launcher activity, then
 * each activity the app asks to start, while the main looper advances in 200 ms steps. When the
 * time is up, it renders the last started activity through Host.screenshot and prints the texts
 * collected from it.
 */
package de.dorvaza.quickandeasy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the content server stand-in if it isn't running, then the app in its host as Android
 * does: the Application, then the launcher activity of the manifest, and every activity that one
 * starts. It runs the main looper for a few seconds, then
 * writes what the screen holds to target/screen.png and prints the visible texts.
 * Run with: mvn -q test -Dtest=AppRunner
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRunner {

    @Test
    public void start() throws Exception {
        StubServer.ensureRunning();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // The run.seconds system property overrides the default of 5; for example,
        // -Drun.seconds=12 loops for about 12 seconds.
        long end = System.currentTimeMillis() + Long.getLong("run.seconds", 5) * 1000;
        while (System.currentTimeMillis() < end) {
            if (intent != null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // Only the most recently started activity is kept, and that is the one drawn at
                // the end.
                activity = Robolectric.buildActivity(type, intent).setup().visible().get();
                System.out.println("started " + type.getSimpleName());
            }
            // A real 200 ms pause lets the app's background threads and StubServer work. The
            // looper then runs the same 200 ms of scheduled time.
            LockSupport.parkNanos(200000000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Null when nothing new was started during this step, so the next turn only waits and
            // idles.
            intent = shadowOf(app).getNextStartedActivity();
        }

        File png = new File("target/screen.png");
        List<String> texts = Host.screenshot(activity, png);
        System.out.println("screen of " + activity.getClass().getSimpleName() + " written to " + png.getAbsolutePath());
        for (String text : texts) {
            System.out.println("  " + text);
        }
    }
}
