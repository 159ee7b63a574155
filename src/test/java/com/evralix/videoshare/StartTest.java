/*
 * Tests the first-run flow: the consent screen with its two in-text links, the agree or reject
 * choice stored in the videoshare preferences, the splash screen's one-time device-info report,
 * and WebActivity's asset pages and logo swap. The helpers start activities through Robolectric,
 * take the next intent an activity started, and reopen that intent in WebActivity to read the URL
 * it loaded. Preferences persist between activity starts within one test, so the order of steps
 * inside each test matters.
 */
package com.evralix.videoshare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.evralix.stubs.AppServer;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Asset URLs of the two documents; page() strips the ASSET prefix to open the same file from
     * the packaged assets.
     */
    static final String ASSET = "file:///android_asset/", PROTO = ASSET + "用户协议.txt", PRIV = ASSET + "隐私政策.txt";
    static AppServer srv;

    @BeforeClass
    public static void up() {
        srv = AppServer.start();
    }

    /**
     * setup() runs create, start, resume and visible, so the returned activity already has its
     * views laid out.
     */
    static <T extends Activity> T start(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /**
     * Consumes the next queued start; if the activity started nothing, i is null and
     * getComponent() throws.
     */
    static Intent next(Activity a, Class<?> c) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    /** The page WebActivity opened with this intent loads; it must be an asset of the app. */
    static String page(Intent i) throws Exception {
        WebActivity w = start(WebActivity.class, i);
        String url = shadowOf((WebView) w.findViewById(R.id.webviewPrivacy)).getLastLoadedUrl();
        // substring assumes the URL begins with ASSET; open throws IOException when no such asset
        // is packaged, which fails the test.
        w.getAssets().open(url.substring(ASSET.length())).close();
        return url;
    }

    static boolean consent() {
        // Reads the flag the consent screen writes, falling back to false when it was never
        // stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("videoshare", 0).getBoolean("privacy", false);
    }

    @Test
    public void consentLinksOpenAgreementAndPolicy() throws Exception {
        PrivacyActivity a = start(PrivacyActivity.class, null);
        TextView tv = a.findViewById(R.id.tvContent);
        Spanned s = (Spanned) tv.getText();
        ClickableSpan[] links = s.getSpans(0, s.length(), ClickableSpan.class);
        // Exactly two clickable spans: the first must cover the bracketed agreement title and open
        // PROTO, the second opens PRIV.
        assertEquals(2, links.length);
        assertEquals("《用户协议》", s.subSequence(s.getSpanStart(links[0]), s.getSpanEnd(links[0])).toString());
        links[0].onClick(tv);
        assertEquals(PROTO, page(next(a, WebActivity.class)));
        links[1].onClick(tv);
        assertEquals(PRIV, page(next(a, WebActivity.class)));
    }

    @Test
    public void rejectClosesAgreeStoresAndLaterStartSkips() {
        PrivacyActivity a = start(PrivacyActivity.class, null);
        a.findViewById(R.id.btn_reject).performClick();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(consent());

        // Reject stored nothing, so a new start still shows the consent screen, and agreeing
        // stores the flag and forwards to SplashActivity.
        a = start(PrivacyActivity.class, null);
        a.findViewById(R.id.btn_agree).performClick();
        assertTrue(consent());
        next(a, SplashActivity.class);
        assertTrue(a.isFinishing());

        // With consent stored, PrivacyActivity forwards at once and never inflates its content, so
        // tvContent is absent.
        a = start(PrivacyActivity.class, null);
        next(a, SplashActivity.class);
        assertTrue(a.isFinishing());
        assertNull(a.findViewById(R.id.tvContent));
    }

    @Test
    public void webPageSwapsOnlyTheLogo() throws Exception {
        WebActivity w = start(WebActivity.class, new Intent().putExtra("type", "proto"));
        WebView v = w.findViewById(R.id.webviewPrivacy);
        // Only the logo URL is answered from the app's transparent.png; any other image, here
        // bg.png, gets null, which leaves the WebView to fetch it itself.
        WebResourceResponse r = shadowOf(v).getWebViewClient()
                .shouldInterceptRequest(v, "http://api.videoshare.example/Static/Images/LOGO.png");
        assertArrayEquals(w.getAssets().open("transparent.png").readAllBytes(), r.getData().readAllBytes());
        assertNull(shadowOf(v).getWebViewClient().shouldInterceptRequest(v, "http://api.videoshare.example/static/images/bg.png"));
    }

    @Test
    public void splashSendsDeviceInfoOnceThenOpensMain() throws Exception {
        SplashActivity a = start(SplashActivity.class, null);
        next(a, MainActivity.class);
        assertTrue(a.isFinishing());
        // Device info is posted from another thread, so the test waits until the server has logged
        // exactly one submit before reading its fields.
        TestSupport.waitFor(() -> srv.requests("/web/app", "submit_device_info").size() == 1);
        Map<String, String> f = srv.requests("/web/app", "submit_device_info").get(0);
        for (String k : new String[] {"imei", "imsi", "mac", "phone_model", "root", "android_version"})
            assertTrue(k, f.containsKey(k));
        assertEquals("35", f.get("android_version"));
        // A second splash start in the same test must not report again.
        start(SplashActivity.class, null);
        // a later request on another thread shows whether a second commit was sent before it
        boolean[] done = {false};
        VApplication.getInstance().loadConfig(() -> done[0] = true);
        TestSupport.waitFor(() -> done[0]);
        assertEquals(1, srv.requests("/web/app", "submit_device_info").size());
    }

    @Test
    public void settingsOpenAgreementAndPolicy() throws Exception {
        // Both settings buttons must reach the same asset pages as the consent links.
        SettingActivity a = start(SettingActivity.class, null);
        a.findViewById(R.id.btn_proto).performClick();
        assertEquals(PROTO, page(next(a, WebActivity.class)));
        a.findViewById(R.id.btn_privacy).performClick();
        assertEquals(PRIV, page(next(a, WebActivity.class)));
    }
}
