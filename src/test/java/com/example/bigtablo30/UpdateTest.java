/*
 * Starts MainActivity while an UpdateServer answers the version page, then reads what update_txt
 * shows. The @Before makes AsyncTask run its background work on the calling thread, so the check's
 * request finishes inside setup and the server can be stopped straight after. A newer version
 * fills update_txt, and a click then starts ACTION_VIEW for the apk. An equal version, a short
 * reply or no server leaves the text empty, and get_version shows what was read.
 */
package com.example.bigtablo30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.example.stubs.UpdateServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;

/** The start's update check against the update-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Before
    public void checkAtOnce() {
        // the check's background work runs inside execute(), its answer on the next looper turn
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static String updateText(MainActivity app) {
        return ((TextView) app.findViewById(R.id.update_txt)).getText().toString();
    }

    @Test
    public void newerVersionOffersTheApk() throws IOException {
        UpdateServer server = new UpdateServer("20250101");
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        server.stop();
        assertEquals("ЕСТЬ СВЕЖЕЕ ОБНОВЛЕНИЕ APK, нажми сюда", updateText(app));
        app.findViewById(R.id.update_txt).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("http://ledtablo.example/led_tablo/big/big_tablo.apk?"));
    }

    @Test
    public void sameVersionShortAnswerOrNoServerShowNothing() throws IOException {
        UpdateServer server = new UpdateServer("20240319");
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // get_version holds the number parsed from the reply; once the server is stopped, the
        // third activity's request finds nobody and the value stays 0.
        assertEquals(20240319, app.get_version);
        assertEquals("", updateText(app));
        server.stop();
        // A four-digit reply also leaves update_txt empty.
        server = new UpdateServer("2025");
        assertEquals("", updateText(Robolectric.buildActivity(MainActivity.class).setup().get()));
        server.stop();
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, app.get_version);
        assertEquals("", updateText(app));
    }
}
