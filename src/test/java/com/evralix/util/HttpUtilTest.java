/*
 * Robolectric tests for HttpUtil against a local JDK HttpServer on a free port. They cover
 * fetching strings and images, downloading with progress, and payment verification through
 * VApplication against a stub app server. The one handler records each request's method and body
 * in seen and picks the response body and declared length by path. Tests clear seen and then read
 * it by index, so they rely on their requests running one after another.
 */
package com.evralix.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import com.evralix.stubs.AppServer;
import com.evralix.videoshare.TestSupport;
import com.evralix.videoshare.VApplication;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
    private static final String TEXT = "hi 你好";
    private static final byte[] DATA = new byte[5000];
    /**
     * Thread-safe, since server threads append while the test thread reads.
     */
    private static final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * volatile, so the server thread sees the PNG the test stores just before it requests /png.
     */
    private static volatile byte[] png;
    private static AppServer stub;
    private static String base;

    @BeforeClass
    public static void start() throws IOException {
        stub = AppServer.start();
        // A fixed seed gives the same 5000 random bytes on every run.
        new Random(7).nextBytes(DATA);
        // Port 0 lets the system pick a free port, which is read back into base after start.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            // The body is read even for a GET, so a GET is recorded as "GET " with an empty body.
            seen.add(ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), UTF_8));
            // Any other path, /missing included, gets TEXT as its body.
            byte[] b = p.equals("/png") ? png : p.equals("/file") || p.equals("/cut") || p.equals("/chunked") ? DATA : TEXT.getBytes(UTF_8);
            // "/cut" announces twice the bytes it sends, then drops the connection; "/chunked" sends no length
            ex.sendResponseHeaders(p.equals("/missing") ? 404 : 200,
                    p.equals("/cut") ? 2 * b.length : p.equals("/chunked") ? 0 : b.length);
            // Write or close failures, as on /cut where fewer bytes go out than were announced,
            // are ignored so that ex.close still runs.
            try (OutputStream o = ex.getResponseBody()) {
                o.write(b);
            } catch (IOException cut) {
            }
            ex.close();
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @Test
    public void getsStringsAndImage() {
        seen.clear();
        assertEquals(TEXT, HttpUtil.getString(base + "/text"));
        // A plain getString sends a GET with no body.
        assertEquals("GET ", seen.get(0));
        assertEquals(TEXT, HttpUtil.getString(base + "/text", Collections.singletonMap("名", "a b&c")));
        // With params it POSTs a form body: the key is UTF-8 percent-encoded, the space becomes
        // "+" and "&" becomes %26.
        assertEquals("POST %E5%90%8D=a+b%26c", seen.get(1));
        // A 404 gives null, and so does an empty URL.
        assertNull(HttpUtil.getString(base + "/missing"));
        assertNull(HttpUtil.getString(""));
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // A 7x3 PNG is made here and served as /png; only its size is checked.
        Bitmap.createBitmap(7, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        png = o.toByteArray();
        Bitmap b = HttpUtil.getImage(base + "/png");
        assertEquals("7x3", b.getWidth() + "x" + b.getHeight());
    }

    @Test
    public void downloadReportsProgressAndLeavesNoPartialFile() throws Exception {
        // One path is reused by every download below; each call either fills it or must leave
        // nothing there.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dl/x.bin");
        List<Long> pct = new ArrayList<>();
        AtomicBoolean ok = new AtomicBoolean();
        HttpUtil.DownloadListener l = new HttpUtil.DownloadListener() {
            public void onOk() { ok.set(true); }
            public void load(long v) { pct.add(v); }
        };
        assertTrue(HttpUtil.downloadFile(base + "/file", f.getPath(), l));
        assertArrayEquals(DATA, Files.readAllBytes(f.toPath()));
        assertTrue(ok.getAndSet(false));
        // With a known length, progress must rise strictly and end at exactly 100.
        for (int i = 1; i < pct.size(); i++) assertTrue(pct.get(i) > pct.get(i - 1));
        assertEquals(100L, (long) pct.get(pct.size() - 1));
        pct.clear();
        // With no length the listener still gets values, but only the 0 to 100 range is checked.
        assertTrue(HttpUtil.downloadFile(base + "/chunked", f.getPath(), l));
        assertArrayEquals(DATA, Files.readAllBytes(f.toPath()));
        assertTrue(ok.getAndSet(false));
        for (long v : pct) assertTrue(v >= 0 && v <= 100);
        // /cut ends early, so the download fails without calling onOk, and the complete copy from
        // the earlier call is gone too.
        assertFalse(HttpUtil.downloadFile(base + "/cut", f.getPath(), l));
        assertFalse(f.exists() || ok.get());
        // A null listener is allowed; a 404 gives false and no file.
        assertFalse(HttpUtil.downloadFile(base + "/missing", f.getPath(), null));
        assertFalse(f.exists());
    }

    @Test
    public void verifyPayQueriesTradeNoAndUpdatesMarketChecked() throws Exception {
        // the app's own start-up config load must be over before MARKET_CHECKED is watched
        TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "video.config.loaded".equals(i.getAction())));
        // The stub will answer the order query as market-checked.
        stub.setMarketChecked(true);
        // The flag is cleared first, so the final assertion shows that verifyPay set it.
        VApplication.MARKET_CHECKED = false;
        VApplication.tradeNo = "T42";
        AtomicBoolean done = new AtomicBoolean();
        try {
            VApplication.getInstance().verifyPay(() -> done.set(true));
            TestSupport.waitFor(done::get);
        } finally {
            stub.setMarketChecked(false);
            VApplication.tradeNo = "";
        }
        assertTrue(VApplication.MARKET_CHECKED);
        // The first recorded request to that path must carry the trade number, the package name
        // and the tag "tencent" as form fields.
        Map<String, String> q = stub.requests("/pay/order/query/outTradeNo", null).get(0);
        assertEquals("T42 com.evralix.videoshare tencent", q.get("out_trade_no") + " " + q.get("packageName") + " " + q.get("tag"));
    }
}
