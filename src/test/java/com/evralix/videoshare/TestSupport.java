/*
 * Polls a condition for up to about 10 seconds, draining the Robolectric main looper before every
 * check so callbacks posted by background work get run. It sleeps 20 ms between tries; on timeout,
 * fail throws AssertionError, which is what ends the loop.
 */
package com.evralix.videoshare;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for the app's background threads and Volley answers, running the main looper meanwhile. */
public final class TestSupport {
    private TestSupport() {
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
