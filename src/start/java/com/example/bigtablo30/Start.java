/*
 * Launches whatever activity the package manager resolves as the app's launch intent, lets it run
 * for about three seconds of real and looper time, then prints its title and every visible
 * non-empty TextView text and renders the decor view into a PNG. When the newest system property
 * is set, an UpdateServer holding that value is started before the activity, so the app's startup
 * check reaches it, and it is stopped at the end. Both the walk in print and the drawing read the
 * view tree only after the looper has been idled, so they see what the activity's posted work left
 * behind.
 */
package com.example.bigtablo30;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.stubs.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric, the host, as a phone's launcher does: the manifest's MAIN/LAUNCHER
 * activity runs a few seconds, then its title and the texts on screen are printed and the screen is
 * saved as target/start.png. With -Dnewest=N the update-server stand-in holds version N.
 * Run: mvn -q test -Dtest=Start -Dnewest=20250101
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        UpdateServer server = System.getProperty("newest") == null ? null : new UpdateServer(System.getProperty("newest"));
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest declares no MAIN/LAUNCHER
        // activity, and the next line then throws a NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        // Thirty rounds of a 100 ms sleep followed by 100 ms of idling give the activity's own
        // threads real time to post work, and give the main looper three seconds of its time to
        // run that work.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println("title: " + activity.getTitle());
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // The width and height come from the layout pass run by setup and idling; createBitmap
        // throws if either of them is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target folder must already exist
        // there, or FileOutputStream throws.
        try (FileOutputStream png = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        if (server != null) {
            server.stop();
        }
    }

    private static void print(View view) {
        // A hidden or gone view is skipped with its whole subtree, so text inside an invisible
        // parent is never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
