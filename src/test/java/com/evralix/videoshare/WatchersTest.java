/*
 * Tests the background watchers: the boot receiver that starts FloatingService, the service's
 * floating ball, and SDCardListener's folder callbacks. The ball must appear only while the
 * service_floating setting is on and a chosen package was the last one used. Usage history is
 * faked through Robolectric's UsageStatsManager shadow, and the ball's presence is read as the
 * number of views in the shadow window manager. The service loops on its own thread, so a test
 * that builds it keeps it in svc for the @After step to stop.
 */
package com.evralix.videoshare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.usage.UsageStatsManager;
import android.content.*;
import android.os.*;
import android.view.WindowManager;
import android.widget.ImageView;

import com.evralix.floating.ViewManager;
import com.evralix.videoshare.observer.SDCardListener;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

@RunWith(RobolectricTestRunner.class)
public class WatchersTest {
    /**
     * Fixed once per test instance; every fake usage timestamp is an offset from it.
     */
    private final long now = new Date().getTime();
    private Application app;
    private FloatingService svc;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // ViewManager keeps a static instance, so clearing it by reflection before each test keeps
        // state from an earlier test from carrying over.
        Field f = ViewManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void endLoop() throws Exception {
        // SystemClock.sleep doesn't wait under Robolectric, so the endless loop spins: end it
        if (svc != null) {
            // The handler is cleared to end the loop; the empty uncaught-exception handler drops
            // whatever the thread then throws, and join waits up to 5 seconds for it to end.
            svc.thread.setUncaughtExceptionHandler((t, e) -> { });
            svc.handler = null;
            svc.thread.join(5000);
        }
    }

    @Test
    public void bootStartsServiceOnlyWhileSettingOn() {
        // Both values in one test: on must start FloatingService, off must start nothing;
        // getNextStartedService consumes the intent, so the second pass does not see the first.
        for (boolean on : new boolean[] {true, false}) {
            Util.putConfig(app, "service_floating", on);
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            Intent s = shadowOf(app).getNextStartedService();
            assertEquals(on ? FloatingService.class.getName() : null, s == null ? null : s.getComponent().getClassName());
        }
    }

    @Test
    public void ballShownWhileSettingOnAndWechatLastUsed() throws Exception {
        use("com.other", now - 2000);
        // The second package is used later than the first, so at start it counts as last used and
        // one ball is expected.
        use("com.tencent.mm", now - 1000);
        Util.putConfig(app, "service_floating", true);
        // load the window classes first, so the 10 s waits cover only the service's own work
        WindowManager w = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        ImageView v = new ImageView(app);
        v.setImageResource(R.drawable.float_ball);
        w.addView(v, new WindowManager.LayoutParams());
        w.removeView(v);
        svc = Robolectric.buildService(FloatingService.class).create().get();
        ball(w, 1);
        // A launcher use at now plus 5000 ms becomes the latest, so the ball must go; a use of the
        // watched package at now plus 9000 ms brings it back.
        use("com.android.launcher", now + 5000);
        ball(w, 0);
        use("com.tencent.mm", now + 9000);
        ball(w, 1);
        // Turning the setting off must remove the ball even though the watched package is still
        // the last used.
        Util.putConfig(app, "service_floating", false);
        ball(w, 0);
    }

    private void use(String pkg, long last) {
        // Each call adds a daily bucket whose first use is 30 seconds before now and whose last
        // use is the given time.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(now - 30000)
                        .setLastTimeStamp(last).build());
    }

    private void ball(WindowManager w, int n) throws InterruptedException {
        // The shadow's getViews lists the views added through this window manager, so its size
        // counts visible balls.
        ShadowWindowManagerImpl s = Shadow.extract(w);
        TestSupport.waitFor(() -> s.getViews().size() == n);
    }

    @Test
    public void folderListenerCallsBackOnlyForCreatedFiles() throws Exception {
        File dir = Files.createTempDirectory("obs").toFile();
        List<String> got = new CopyOnWriteArrayList<>();
        SDCardListener l = new SDCardListener(dir.getPath());
        l.setCallback((e, p) -> got.add(e + " " + p));
        l.startWatching();
        try {
            File x = new File(dir, "x.mp4");
            Files.write(x.toPath(), new byte[] {1}); // CREATE, MODIFY
            Files.delete(x.toPath());
            new File(dir, "y.mp4").createNewFile();
            TestSupport.waitFor(() -> got.size() >= 2);
            // Deleting x and creating y raise further events, yet only the two CREATE events may
            // reach the callback, each with the watched folder joined to the file name.
            assertEquals(Arrays.asList(FileObserver.CREATE + " " + dir + "/x.mp4",
                    FileObserver.CREATE + " " + dir + "/y.mp4"), got);
        } finally {
            l.stopWatching();
        }
    }
}
