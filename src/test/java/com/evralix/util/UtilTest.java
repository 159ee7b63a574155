/*
 * Robolectric tests with native graphics for the util helpers: file type sniffing, copying and
 * folders, image saving and scaling, both JSONUtil classes, number parsing, debug logging to
 * external storage, permission checks and MD5. setUp gives each test a fresh temporary folder and
 * sets DEBUG to false, so logging always starts off.
 */
package com.evralix.util;

import static com.evralix.util.NumberUtil.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;

import com.evralix.videoshare.VApplication;
import com.evralix.videoshare.wxapi.MD5;

import java.io.*;
import java.lang.reflect.Method;
import java.nio.file.*;
import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilTest {
    private Application app;
    private File dir;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        dir = Files.createTempDirectory("util").toFile();
        // DEBUG is static, so it is reset before each test, and the logging test restores it in
        // its finally block.
        VApplication.DEBUG = false;
    }

    private String put(String name, byte[] b) throws IOException {
        // Returns the written file's path as a string.
        return Files.write(Paths.get(dir + "/" + name), b).toString();
    }

    private static byte[] read(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }

    /**
     * Scans this process's open descriptors under /proc/self/fd for one linked to path, to check
     * that readers closed their streams.
     */
    private static boolean isOpen(String path) throws IOException {
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // A descriptor can close between the listing and this read; that throws and is
                // skipped.
                if (Files.readSymbolicLink(fd.toPath()).toString().equals(path)) return true;
            } catch (IOException gone) {
            }
        }
        return false;
    }

    @Implements(MediaMetadataRetriever.class)
    public static class CountingRetriever extends ShadowMediaMetadataRetriever {
        static int released;

        @Implementation
        protected void release() {
            released++;
        }
    }

    @Test
    public void sniffsFileTypesFromHeaders() throws IOException {
        // Header bytes are built by hand. The mp4 file has "ftyp" at offset 4, while file b has it
        // at offset 0 and must not count as MP4.
        String mp4 = put("a.mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'});
        String jpg = put("a.jpg", new byte[] {-1, -40, -1, -32, 0, 16, 'J', 'F', 'I', 'F', 0, 1});
        String early = put("b", "ftypisom".getBytes()), none = dir + "/none";
        assertTrue(FileUtil.isMP4(mp4) && FileUtil.isJPG(jpg));
        assertFalse(FileUtil.isMP4(early) || FileUtil.isMP4(jpg) || FileUtil.isMP4(none) || FileUtil.isJPG(mp4)
                || FileUtil.isJPG(none));
        // getFileType names only jpg; the mp4 file and a missing file both give null.
        assertEquals(asList("jpg", null, null), asList(FileUtil.getFileType(jpg), FileUtil.getFileType(mp4),
                FileUtil.getFileType(none)));
        // Sniffing must not leave either file open.
        assertFalse(isOpen(jpg) || isOpen(mp4));
    }

    @Test
    public void copiesDeletesAndMakesFolders() throws IOException {
        String a = put("a", "data".getBytes()), b = dir + "/b", c = dir + "/c";
        FileUtil.Copy(a, b);
        // Copying a file onto itself must keep its data. Copying a missing source creates nothing
        // and does not throw.
        FileUtil.Copy(a, a);
        FileUtil.Copy(dir + "/none", c);
        assertEquals("data data false", new String(read(a)) + " " + new String(read(b)) + " " + new File(c).exists());
        // The target first holds 100000 zeros, so an equal result shows assetToFile replaces the
        // old content and leaves no tail of it.
        String t = put("t.png", new byte[100000]);
        FileUtil.assetToFile(app, "transparent.png", new File(t));
        try (InputStream in = app.getAssets().open("transparent.png")) {
            assertArrayEquals(in.readAllBytes(), read(t));
        }
        FileUtil.delete(t);
        assertFalse(new File(t).exists());
        String ext = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Both getters must return folders under MicroMsg on external storage that already exist.
        for (String p : new String[] {FileUtil.getFavoritePath(), FileUtil.getCache()}) {
            assertTrue(p, p.startsWith(ext + "/MicroMsg/") && new File(p).isDirectory());
        }
    }

    @Test
    @Config(shadows = CountingRetriever.class)
    public void savesCompressesAndScalesImages() throws Exception {
        // A set-up activity is needed because getBitmapFormUri takes an activity.
        Activity ac = Robolectric.buildActivity(Activity.class).setup().get();
        File wide = new File(dir, "w.jpg"), tall = new File(dir, "t.jpg");
        Bitmap w = Bitmap.createBitmap(1200, 400, Bitmap.Config.ARGB_8888);
        ImgUtil.saveCroppedImage(w, wide);
        ImgUtil.saveCroppedImage(Bitmap.createBitmap(400, 1200, Bitmap.Config.ARGB_8888), tall);
        assertTrue(FileUtil.isJPG(wide.getPath()));
        Bitmap c = ImgUtil.compressImage(w), s = ImgUtil.getBitmapFormUri(ac, Uri.fromFile(wide));
        // compressImage keeps 1200x400. getBitmapFormUri halves the wide image to 600x200, but the
        // tall 400x1200 one keeps its height of 1200.
        assertEquals("1200x400 600x200 1200", c.getWidth() + "x" + c.getHeight() + " " + s.getWidth() + "x"
                + s.getHeight() + " " + ImgUtil.getBitmapFormUri(ac, Uri.fromFile(tall)).getHeight());
        String text = put("n.txt", "not an image".getBytes());
        // A text file gives a null bitmap and null thumbnails from both extract calls.
        assertNull(ImgUtil.getBitmapFormUri(ac, Uri.fromFile(new File(text))));
        assertNull(ImgUtil.extractThumbFromMp4(text));
        assertNull(ImgUtil.extractThumbFromMp4(text, 0));
        // Each of the two extract calls must release its retriever, even when the file is not a
        // video.
        assertEquals(2, CountingRetriever.released);
    }

    // both JSONUtil classes have the same static methods, told apart by name and argument count
    private static Object call(Class<?> c, String name, Object... a) throws Exception {
        for (Method m : c.getMethods()) {
            // Invokes, as a static call, whichever public method with that name and argument count
            // getMethods lists first.
            if (m.getName().equals(name) && m.getParameterCount() == a.length) return m.invoke(null, a);
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void bothJsonUtilsFallBackToDefaults() throws Exception {
        for (Class<?> c : new Class<?>[] {JSONUtil.class, com.evralix.videoshare.wxapi.JSONUtil.class}) {
            // Lenient JSON with unquoted keys and single quotes, which org.json accepts.
            JSONObject j = (JSONObject) call(c, "getJSON", "{i:'5',s:'x',n:null,b:true,o:{a:1},arr:[{},2],objs:[{}]}");
            // The string "5" reads as int 5, non-numeric "x" falls back to 7, a null value falls
            // back to 3 and a null object gives 0. getMaps turns an object into a string map and
            // gives null for a plain string. getJSONArray gives null for an array that mixes
            // objects with numbers.
            assertEquals(asList(5, 7, 3, 0, 0L, true, true, "", Collections.singletonMap("a", "1"), null, null),
                    asList(call(c, "getInt", j, "i"), call(c, "getInt", j, "s", 7), call(c, "getInt", j, "n", 3),
                            call(c, "getInt", null, "i"), call(c, "getLong", j, "s"), call(c, "getBoolean", j, "b", false),
                            call(c, "getBoolean", j, "s", true), call(c, "getString", j, "none"), call(c, "getMaps", j, "o"),
                            call(c, "getMaps", j, "s"), call(c, "getJSONArray", j, "arr")));
            // An array holding only objects gives an array of those objects.
            assertEquals(1, ((JSONObject[]) call(c, "getJSONArray", j, "objs")).length);
            // null, blank, array text and broken text all give null.
            for (String bad : new String[] {null, " ", "[1]", "{oops"}) assertNull(call(c, "getJSON", bad));
        }
    }

    @Test
    public void numberAndStringRules() {
        // parseInt("1.5") gives 0, and " 3" with default 9 gives 9, so spaces are not trimmed.
        // parseLong handles values past the int range, and null returns the default.
        assertEquals(asList(12, 0, 9, 9999999999L, 5L, 2.5, 1.0, 1000f, 2f),
                asList(parseInt("12"), parseInt("1.5"), parseInt(" 3", 9), parseLong("9999999999"), parseLong(null, 5),
                        parseDouble("2.5"), parseDouble("abc", 1), parseFloat("1e3"), parseFloat(null, 2)));
        // "1", "TRUE" and "On" count as true regardless of case, and an empty string with default
        // true gives true.
        assertTrue(parseBoolean("1") && parseBoolean("TRUE") && parseBoolean("On") && parseBoolean("", true));
        // "yes" with default true gives false, so unknown text is false rather than the default.
        assertFalse(parseBoolean("yes", true) || parseBoolean(null));
        boolean[] hit = new boolean[6];
        // 300 draws from getRandomNumber(3, 5) must hit 3, 4 and 5, so both ends are included.
        for (int i = 0; i < 300; i++) hit[getRandomNumber(3, 5)] = true;
        assertTrue(hit[3] && hit[4] && hit[5] && getRandomNumber(0) == 0);
        // Both bounds are inclusive, and reversed bounds match nothing.
        assertTrue(isValueBetween(3, 3, 5) && isValueBetween(5, 3, 5));
        assertFalse(isValueBetween(6, 3, 5) || isValueBetween(4, 5, 3));
    }

    @Test
    public void toSdAppendsLinesOnlyWhileDebug() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), "videoshare/log.txt");
        try {
            // With DEBUG false nothing is written and the file is not even created.
            L.toSD("t", "off");
            assertFalse(log.exists());
            VApplication.DEBUG = true;
            L.toSD("t", "one");
            // A null message writes no line at all.
            L.toSD("t", null);
            L.toSD("t", "two");
        } finally {
            VApplication.DEBUG = false;
        }
        List<String> lines = Files.readAllLines(log.toPath());
        // Exactly two lines, each ending in "## tag#message".
        assertTrue(lines.size() == 2 && lines.get(0).endsWith("## t#one") && lines.get(1).endsWith("## t#two"));
    }

    @Test
    public void permissionsAndMd5() {
        String[] both = {"android.permission.CAMERA", "android.permission.READ_PHONE_STATE"};
        // Note the different argument orders: lacksPermissions takes the array first,
        // lacksPermission the context first.
        shadowOf(app).grantPermissions(both[0]);
        assertTrue(Utils.lacksPermissions(both, app) && !Utils.lacksPermission(app, both[0]));
        shadowOf(app).grantPermissions(both[1]);
        // An empty array never lacks anything.
        assertFalse(Utils.lacksPermissions(both, app) || Utils.lacksPermissions(new String[0], app));
        // The standard MD5 of "abc" in lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.getMessageDigest("abc".getBytes()));
    }
}
