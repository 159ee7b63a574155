/*
 * Covers the membership screens: MainActivity's help buttons leading to LoginActivity,
 * LoginActivity's links and video file chooser, buying a card through ProfileActivity's payment
 * dialog, finding or importing a card, syncing the stored code, and the bottom payment dialog's
 * layout. AppServer, started once for the class, records requests and can mark orders or
 * transactions paid. Tests read results back from the videoshare preferences and from
 * Robolectric's toasts, dialogs and started intents, waiting through TestSupport.waitFor wherever
 * a server answer is involved.
 */
package com.evralix.videoshare;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.evralix.videoshare.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.evralix.stubs.AppServer;
import com.evralix.view.YyscPaymentDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VipTest {
    /**
     * Prefix of every help or login page URL; the tests append the page key.
     */
    static final String R_URL = "http://api.videoshare.example/open/url/redirect/";
    static AppServer srv;
    SharedPreferences sp;

    @BeforeClass
    public static void up() {
        srv = AppServer.start();
    }

    @Before
    public void init() {
        // Opened fresh before each test, so card values are read from the same preferences file
        // the app writes under that name.
        sp = RuntimeEnvironment.getApplication().getSharedPreferences("videoshare", 0);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int vis(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Waits instead of reading once, because toasts that follow a server answer appear only after
     * the response reaches the main looper.
     */
    static void toast(String t) throws InterruptedException {
        waitFor(() -> t.equals(ShadowToast.getTextOfLatestToast()));
    }

    static ProfileActivity profile() {
        return Robolectric.setupActivity(ProfileActivity.class);
    }

    // opens the button's input dialog, types s and confirms
    static void enter(Activity p, int btn, String s) {
        p.findViewById(btn).performClick();
        // The input dialog is the most recently shown AlertDialog, and its custom view is the
        // EditText.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(s);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the confirm click posted, so a toast shown right away can be read without
        // waiting.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void helpButtonsOpenLoginWithTitleAndPage() {
        MainActivity m = Robolectric.setupActivity(MainActivity.class);
        int[] ids = {R.id.btn_help_yjzf, R.id.btn_help_zdgf, R.id.btn_help_dasp};
        // Each row gives the expected title, the page key in the start intent's url extra, and the
        // page key LoginActivity's WebView then loads; the third button loads dzg_dsp, the others
        // dzg_login.
        String[][] exp = {{"朋友圈一键转发", "dzg_help_yjzf", "dzg_login"},
                {"朋友圈自动实时转发", "dzg_help_zdzf", "dzg_login"}, {"朋友圈5分钟超长视频", "dzg_help_dasp", "dzg_dsp"}};
        for (int i = 0; i < 3; i++) {
            m.findViewById(ids[i]).performClick();
            Intent it = shadowOf(m).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), it.getComponent().getClassName());
            assertEquals(R_URL + exp[i][1], it.getStringExtra("url"));
            LoginActivity l = Robolectric.buildActivity(LoginActivity.class, it).setup().get();
            assertEquals(exp[i][0], text(l, R.id.title));
            assertEquals(R_URL + exp[i][2], shadowOf((WebView) l.findViewById(R.id.webview)).getLastLoadedUrl());
        }
    }

    @Test
    public void loginButtonsOpenLinksProfileAndClose() {
        LoginActivity l = Robolectric.setupActivity(LoginActivity.class);
        // With no card stored, the paid layout starts hidden.
        assertEquals(GONE, vis(l, R.id.layout_paid));
        int[] ids = {R.id.btn_help, R.id.btn_login, R.id.btn_dasp, R.id.btn_vip_center, R.id.btn_pay};
        String[] pages = {"dzg_help", "dzg_login", "dzg_dsp"};
        for (int i = 0; i < ids.length; i++) {
            l.findViewById(ids[i]).performClick();
            Intent it = shadowOf(l).getNextStartedActivity();
            // The first three buttons open ACTION_VIEW links to their pages; VIP center and pay,
            // indices 3 and 4, both start ProfileActivity.
            if (i < 3) {
                assertEquals(Intent.ACTION_VIEW, it.getAction());
                assertEquals(Uri.parse(R_URL + pages[i]), it.getData());
            } else {
                assertEquals(ProfileActivity.class.getName(), it.getComponent().getClassName());
            }
        }
        l.findViewById(R.id.btn_close).performClick();
        assertTrue(l.isFinishing());
    }

    @Test
    public void pageFileInputAnsweredFromVideoChooser() {
        LoginActivity l = Robolectric.setupActivity(LoginActivity.class);
        WebView wv = l.findViewById(R.id.webview);
        List<Object> got = new ArrayList<>();
        Uri a = Uri.parse("content://v/1"), b = Uri.parse("content://v/2");
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent multi = new Intent();
        multi.setClipData(clip);
        // Three chooser results in turn: a single data URI, a ClipData of two, and a cancel with
        // no intent; the callback must get [a], then [a, b], then null.
        Intent[] results = {new Intent().setData(a), multi, null};
        for (Intent r : results) {
            // Returning true means the app takes over and will answer the page through the
            // callback.
            assertTrue(shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, v -> got.add(v), null));
            Intent ch = shadowOf(l).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, ch.getAction());
            assertEquals("video/*", ((Intent) ch.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
            // Delivering to the chooser intent routes the result into the activity's
            // onActivityResult, which answers the pending callback.
            shadowOf(l).receiveResult(ch, r == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, r);
        }
        assertEquals(3, got.size());
        assertArrayEquals(new Uri[] {a}, (Uri[]) got.get(0));
        assertArrayEquals(new Uri[] {a, b}, (Uri[]) got.get(1));
        assertNull(got.get(2));
    }

    @Test
    public void buyCardOrdersOpensWeixinAndChecksPaid() throws Exception {
        ProfileActivity p = profile();
        assertEquals(VISIBLE, vis(p, R.id.btn_pay));
        p.findViewById(R.id.btn_pay).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btn_pay).performClick();
        // Ordering waits on the server, so the test waits until the dialog switches to its confirm
        // layout.
        waitFor(() -> d.findViewById(R.id.layout_confirm).getVisibility() == VISIBLE);
        int t = srv.lastTradeNo();
        // The server records the referer of the pay-page request under this trade number, and it
        // must equal this address.
        assertEquals("http://api.videohost.example/pay/", srv.payPageReferer(t));
        Intent w = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, w.getAction());
        assertEquals("weixin://wxpay/bizpayurl?pr=" + srv.prepayIdOf(t), w.getDataString());
        // The first confirm comes while the order is still unpaid: it must produce the expected
        // toast and store no cardWx.
        d.findViewById(R.id.btn_ok).performClick();
        toast("订单未支付");
        assertNull(sp.getString("cardWx", null));
        // markOrderPaid returns the card the server will hand out, so its myCode and cardWx can be
        // compared with what the app stores.
        Map<String, String> card = srv.markOrderPaid(srv.prepayIdOf(t));
        d.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> !d.isShowing());
        assertEquals(card.get("myCode"), sp.getString("myCode", null));
        assertEquals(card.get("cardWx"), sp.getString("cardWx", null));
        // Once a card is stored, the buy button hides.
        assertEquals(GONE, vis(p, R.id.btn_pay));
    }

    @Test
    public void findCardByTransactionId() throws Exception {
        // Only this transaction id is paid; an empty entry and the unpaid id ending in 99 cover
        // the two failure paths.
        Map<String, String> card = srv.markTransactionPaid("4200000011");
        ProfileActivity p = profile();
        // The empty entry is rejected without waiting for any answer, so its toast is read at
        // once.
        enter(p, R.id.btn_find_card, "");
        assertEquals("微信交易订单号不可为空", ShadowToast.getTextOfLatestToast());
        enter(p, R.id.btn_find_card, "4200000099");
        toast("订单未支付");
        assertNull(sp.getString("cardWx", null));
        enter(p, R.id.btn_find_card, "4200000011");
        toast("找回成功");
        assertEquals(card.get("myCode"), sp.getString("myCode", null));
        assertEquals(card.get("cardWx"), sp.getString("cardWx", null));
    }

    @Test
    public void importedCardShownOnHelpScreenAndCopied() {
        // A LoginActivity is built and paused first, so resuming it after the import shows whether
        // resume picks up the new card.
        ActivityController<LoginActivity> lc = Robolectric.buildActivity(LoginActivity.class).setup().pause();
        ProfileActivity p = profile();
        enter(p, R.id.btn_import_card, "");
        assertEquals("会员卡号不可为空", ShadowToast.getTextOfLatestToast());
        assertFalse(p.isFinishing());
        // A failed import keeps ProfileActivity open; a successful one finishes it.
        enter(p, R.id.btn_import_card, "622212345678");
        assertEquals("导入成功", ShadowToast.getTextOfLatestToast());
        assertTrue(p.isFinishing());
        LoginActivity l = lc.resume().get();
        // The number is shown after a fixed label and a newline, while the copy button puts only
        // the bare number on the clipboard.
        assertEquals("VIP卡密:\n622212345678", text(l, R.id.textCardNum));
        assertEquals(VISIBLE, vis(l, R.id.layout_paid));
        assertEquals(GONE, vis(l, R.id.layout_not_pay));
        l.findViewById(R.id.btn_copy).performClick();
        assertEquals("622212345678", ((ClipboardManager) l.getSystemService(Activity.CLIPBOARD_SERVICE)).getText().toString());
    }

    @Test
    public void syncAsksMoneyForStoredCodeAndToastsWhenServerDown() throws Exception {
        String code = srv.markTransactionPaid("4200000013").get("myCode");
        // commit writes synchronously, so the profile built next already sees the code and hides
        // the pay button.
        sp.edit().putString("myCode", code).commit();
        assertEquals(GONE, vis(profile(), R.id.btn_pay));
        // Opening the profile must send getMoney for the stored code; the test waits until the
        // server has logged one carrying it.
        waitFor(() -> srv.requests("/web/app", "getMoney").stream().anyMatch(f -> code.equals(f.get("myCode"))));
        // With the server stopped, the next profile's request fails and the failure toast must
        // appear; finally restarts the server and reassigns srv, so later tests in the class still
        // have one.
        srv.stop();
        try {
            profile();
            toast("获取信息失败");
        } finally {
            srv = AppServer.start();
        }
    }

    @Test
    public void paymentDialogSitsAtBottomAndButtonsClose() {
        for (int id : new int[] {R.id.btn_weixin, R.id.btn_alipay}) {
            // A new profile for each button, because clicking either one dismisses the dialog.
            YyscPaymentDialog d = new YyscPaymentDialog(profile());
            d.show();
            WindowManager.LayoutParams lp = d.getWindow().getAttributes();
            assertEquals(Gravity.BOTTOM, lp.gravity);
            // The width must equal the display width in pixels, so the bottom dialog spans the
            // full screen.
            assertEquals(d.getContext().getResources().getDisplayMetrics().widthPixels, lp.width);
            d.findViewById(id).performClick();
            assertFalse(d.isShowing());
        }
    }
}
