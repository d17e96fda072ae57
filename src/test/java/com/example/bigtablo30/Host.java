/*
 * Advances the main looper in two ways. until alternates 20 ms of real sleep with 20 ms of looper
 * time for at most 500 rounds, letting other threads run, and then asserts the condition; after
 * moves only looper time.
 */
package com.example.bigtablo30;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper while real time passes, as the app's Timer threads need. */
final class Host {
    private Host() {
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    static void after(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
