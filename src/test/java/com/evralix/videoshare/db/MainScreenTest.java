/*
 * Drives MainActivity's video list over fake files written to a folder in external storage. A file
 * counts as a video when it has ftyp at byte offset 4, and it gets a fixed modification day.
 * FileManager finds the files and records them in the vc_file table of the BDDatabaseHelper each
 * test installs. Results are read from the adapter's Content rows, from cells of the visible
 * ListView, from the selection text, and from the toasts and dialogs the screen shows.
 */
package com.evralix.videoshare.db;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.evralix.stubs.AppServer;
import com.evralix.videoshare.*;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** Jobs 5-7: video list, selection and delete, play; the scan rules. In package db to rebind FileManager.helper per test. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Two modification times 86,400,000 ms, one day, apart, so the files fall into two date
     * sections.
     */
    static final long T1 = 1_700_000_000_000L, T2 = T1 + 86_400_000L;
    /**
     * 32 characters long; collectRulesAndMissingFiles checks how folder names of 31 and 33
     * characters are treated.
     */
    static final String U = "0123456789abcdef0123456789abcdef";
    File root;
    MainActivity a;

    @BeforeClass
    public static void server() {
        AppServer.start();
    }

    @Before
    public void reset() {
        // SETTING is static and would otherwise carry its value from one test into the next.
        MainActivity.SETTING = false;
        // FileManager reads this static field, so each test installs a new helper before any scan
        // runs.
        FileManager.helper = new BDDatabaseHelper(RuntimeEnvironment.getApplication());
        root = new File(Environment.getExternalStorageDirectory(), "tencent/MicroMsg");
    }

    File write(String path, byte[] b, long time) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(b);
        }
        // Set after the stream is closed, because writing updates the time to now.
        f.setLastModified(time);
        return f;
    }

    File mp4(String path, int size, long time) throws Exception {
        byte[] b = new byte[size];
        // Writes the four bytes of ftyp into offsets 4 to 7 of an otherwise zero array; sizes
        // below 8 would make arraycopy throw.
        System.arraycopy("ftyp".getBytes(), 0, b, 4, 4);
        return write(path, b, time);
    }

    /** Four files on T1 (found first, in sns/ and video/), one on the later T2. */
    List<File> files() throws Exception {
        return Arrays.asList(mp4(U + "/sns/x/1", 100, T1), mp4(U + "/sns/2", 2000, T1),
                mp4(U + "/video/3", 300, T1), mp4(U + "/video/4", 400, T1), mp4(U + "/video/5", 500, T2));
    }

    /**
     * Flattens each row's three video slots into one sorted path list, skipping null slots, so it
     * can be compared with paths(Collection).
     */
    static List<String> paths(List<Content> l) {
        List<String> r = new ArrayList<>();
        for (Content c : l)
            for (WechatFile w : new WechatFile[] {c.video1, c.video2, c.video3})
                if (w != null) r.add(w.path);
        Collections.sort(r);
        return r;
    }

    static List<String> paths(Collection<File> fs) {
        List<String> r = new ArrayList<>();
        for (File f : fs) r.add(f.getAbsolutePath());
        Collections.sort(r);
        return r;
    }

    static long rows() {
        // Counts rows of vc_file, the table the scan fills.
        return DatabaseUtils.queryNumEntries(FileManager.helper.getReadableDatabase(), "vc_file");
    }

    PinnedSectionAdapter ad() {
        return (PinnedSectionAdapter) ((ListView) a.findViewById(R.id.listview)).getAdapter();
    }

    ChatFragment frag() {
        return (ChatFragment) a.getSupportFragmentManager().getFragments().get(0);
    }

    void open() throws Exception {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The scan runs off the main thread, so the test waits until the adapter exists and holds
        // at least one row.
        TestSupport.waitFor(() -> ad() != null && ad().getCount() > 0);
    }

    View cell(int row, int id) {
        // Lets 50 ms of main-looper time pass so the ListView has laid out its children before
        // getChildAt.
        idle(50);
        return ((ListView) a.findViewById(R.id.listview)).getChildAt(row).findViewById(id);
    }

    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void click(int id) {
        a.findViewById(id).performClick();
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    int vis(int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void emptyStateThenRefreshListsByDate() throws Exception {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> vis(R.id.text_null) == View.VISIBLE);
        List<File> fs = files();
        frag().onRefresh();
        TestSupport.waitFor(() -> ad().getCount() > 0);
        assertEquals(View.GONE, vis(R.id.text_null));
        List<Content> l = ad().getList();
        int[] types = new int[l.size()];
        for (int i = 0; i < types.length; i++) types[i] = l.get(i).type;
        // Five files over two days give title T2, a row with file 5, title T1, a row of three T1
        // files, and a row of one, so the last row's video2 is null and its second cell is
        // INVISIBLE.
        assertArrayEquals(new int[] {1, 0, 1, 0, 0}, types);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals(df.format(T2), l.get(0).title);
        assertEquals(df.format(T1), l.get(2).title);
        assertEquals(fs.get(4).getAbsolutePath(), l.get(1).video1.path);
        assertNull(l.get(1).video2);
        assertNotNull(l.get(3).video3);
        assertNull(l.get(4).video2);
        assertEquals(paths(fs), paths(l));
        assertEquals(df.format(T1), ((TextView) cell(2, R.id.title)).getText().toString());
        assertEquals(View.INVISIBLE, cell(4, R.id.layout_image2).getVisibility());
    }

    @Test
    public void selectCheckAllBackAndDelete() throws Exception {
        List<File> fs = files();
        open();
        // btn_back here enters selection mode: the clear and delete bars appear and the tab
        // switcher goes.
        click(R.id.btn_back);
        assertEquals(View.VISIBLE, vis(R.id.layout_clear));
        assertEquals(View.VISIBLE, vis(R.id.layout_delete));
        assertEquals(View.GONE, vis(R.id.id_switch_tab_ll));
        // Delete with nothing selected only shows a toast; no dialog is created.
        click(R.id.layout_delete);
        assertEquals("没有选择任何文件", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Row 3 is the first T1 video row; in selection mode a tap toggles the cell and starts no
        // player.
        cell(3, R.id.layout_image1).performClick();
        cell(3, R.id.layout_image2).performClick();
        assertEquals("已中2个", text(R.id.text_selected));
        cell(3, R.id.layout_image1).performClick();
        assertEquals("已中1个", text(R.id.text_selected));
        assertNull(shadowOf(a).getNextStartedActivity());
        // Check-all selects all five files and relabels the button.
        click(R.id.btn_check_all);
        assertEquals("已中5个", text(R.id.text_selected));
        assertEquals("全不选", text(R.id.btn_check_all));

        // Back in selection mode is consumed, which is why it returns true, leaves the mode,
        // relabels check-all and empties the selection map.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, vis(R.id.layout_clear));
        assertEquals(View.VISIBLE, vis(R.id.id_switch_tab_ll));
        assertEquals("全选", text(R.id.btn_check_all));
        assertTrue(frag().getMap().isEmpty());

        click(R.id.btn_back);
        View c1 = cell(3, R.id.layout_image1), c2 = cell(3, R.id.layout_image2);
        c1.performClick();
        c2.performClick();
        WechatFile w1 = (WechatFile) c1.getTag(), w2 = (WechatFile) c2.getTag();
        // The files are deleted as soon as the dialog opens. At 900 ms the dialog still shows with
        // the bar at full alpha, and by 1600 ms it has closed with bar alpha and text scale at 0.
        // The toast then reports the freed size of w1 plus w2.
        click(R.id.layout_delete);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof NoticeDialog && d.isShowing());
        assertFalse(new File(w1.path).exists() || new File(w2.path).exists());
        assertEquals("已中0个", text(R.id.text_selected));
        View bar = d.findViewById(R.id.progress_clear), msg = d.findViewById(R.id.dialog_text);
        idle(900);
        assertTrue(d.isShowing());
        assertEquals(1f, bar.getAlpha(), 0f);
        idle(700);
        assertFalse(d.isShowing());
        assertEquals(0f, bar.getAlpha() + msg.getScaleX(), 0f);
        assertEquals("清理完毕,本次共清理" + Util.getFormatSize(w1.size + w2.size), ShadowToast.getTextOfLatestToast());

        List<File> left = new ArrayList<>(fs);
        left.removeIf(f -> f.getAbsolutePath().equals(w1.path) || f.getAbsolutePath().equals(w2.path));
        // The list reloads in the background until only the three remaining files are listed, and
        // the table keeps three rows.
        TestSupport.waitFor(() -> paths(ad().getList()).equals(paths(left)));
        assertEquals(3, rows());
    }

    @Test
    public void rotatedScreenKeepsListAndSelection() throws Exception {
        files();
        // recreate() rebuilds the activity as a configuration change would, so the list must
        // reload and check-all must still reach all five files.
        a = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        TestSupport.waitFor(() -> ad() != null && ad().getCount() > 0);
        click(R.id.btn_back);
        click(R.id.btn_check_all);
        assertEquals("已中5个", text(R.id.text_selected));
    }

    @Test
    public void tapOpensPlayer() throws Exception {
        String p = files().get(4).getAbsolutePath();
        open();
        // Row 1 holds the single T2 file, the fifth one written, so its first cell opens
        // PlayActivity with that path.
        cell(1, R.id.layout_image1).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(p, i.getStringExtra("video"));
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, i).setup().get();
        ShadowVideoView v = shadowOf((VideoView) play.findViewById(R.id.video_view));
        assertEquals(p, v.getVideoPath());
        // PlayActivity must set the path and start playback as soon as it is set up.
        assertEquals(ShadowVideoView.START, v.getCurrentVideoState());
    }

    @Test
    public void collectRulesAndMissingFiles() throws Exception {
        // Folder names of 33 b characters and 31 c characters, one longer and one shorter than U.
        String l33 = "b".repeat(33);
        // Collected: a video at any depth under U/sns, one directly under U/video, and one under
        // sns of the 33-character folder.
        File x = mp4(U + "/sns/d/e/x", 10, T1), y = mp4(U + "/video/y", 10, T2), z = mp4(l33 + "/sns/z", 10, T1);
        // Not collected: video under the 33-character folder, sns under the 31-character folder,
        // and the two text files without the ftyp marker.
        mp4(l33 + "/video/no", 10, T1);
        mp4("c".repeat(31) + "/sns/no", 10, T1);
        write(U + "/sns/text", "plain text, no video".getBytes(), T1);
        write(U + "/video/text", "plain text, no video".getBytes(), T1);
        // Scanning twice must not duplicate entries: three accepted files, three rows.
        FileManager.collectFiles(0);
        FileManager.collectFiles(0);
        assertEquals(3, rows());
        assertEquals(paths(Arrays.asList(x, y, z)), paths(FileManager.getData(0)));
        // No scan runs after x is deleted from disk, yet getData leaves it out; the four rows are
        // y's date title and row, then z's date title and row.
        x.delete();
        List<Content> l = FileManager.getData(0);
        assertEquals(paths(Arrays.asList(y, z)), paths(l));
        assertEquals(4, l.size());
    }
}
