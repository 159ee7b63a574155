/*
 * Checks that the app asks the local AppServer for its config at startup and that the answer
 * decides whether MainActivity shows its VIP layout. The test waits for the config-loaded
 * broadcast, checks the form fields of the first config request, then turns on the server's market
 * flag and runs the application's onCreate again.
 */
package com.evralix.videoshare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.evralix.stubs.AppServer;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    static AppServer srv;

    @BeforeClass
    public static void up() {
        srv = AppServer.start();
    }

    @Test
    public void configFromServerDecidesVipLayout() throws Exception {
        VApplication app = (VApplication) RuntimeEnvironment.getApplication();
        View vip = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.layout_vip);
        // The config answer arrives asynchronously, so the main looper is pumped until the
        // application has sent the broadcast, and only then is the server's request log read.
        TestSupport.waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "video.config.loaded".equals(i.getAction())));
        Map<String, String> f = srv.requests("/web/app/config", null).get(0);
        assertEquals("tencent", f.get("tag"));
        assertEquals("20210701", f.get("version"));
        assertEquals("com.evralix.videoshare", f.get("packageName"));
        assertEquals(View.GONE, vip.getVisibility());

        srv.setMarketChecked(true);
        // vip still belongs to the activity built above, so it must turn VISIBLE without
        // rebuilding that activity.
        app.onCreate();
        TestSupport.waitFor(() -> vip.getVisibility() == View.VISIBLE);
    }
}
