/*
 * Robolectric test that starts the in-process stub server, launches WXPayEntryActivity with a
 * hand-built pay-result Intent, and checks the toast, the static VApplication.tradeNo, the "paid"
 * flag in the "videoshare" preferences and that the activity finishes. The failure code runs
 * before the success code because it expects "paid" to still be false.
 */
package com.evralix.videoshare.wxapi;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.evralix.stubs.AppServer;
import com.evralix.videoshare.VApplication;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {
    @BeforeClass
    public static void up() {
        // Runs once for the class; start() stops any earlier instance before binding a new one.
        AppServer.start();
    }

    // the Intent WeChat sends back with a pay result (PayResp, command type 5)
    static Activity payResult(int err) throws Exception {
        String content = "", pkg = "com.tencent.mm";
        int ver = 638058496;
        // The checksum is the MD5 of characters 1 to 8 of content, version, package and the fixed
        // suffix joined together; "%032x" keeps leading zero digits that BigInteger would drop.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((content + ver + pkg + "mMcShCsTr").substring(1, 9).getBytes());
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_appPackage", pkg).putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", ver).putExtra("_wxapi_command_type", 5)
                .putExtra("_wxapi_baseresp_errcode", err)
                .putExtra("_mmessage_checksum", String.format("%032x", new BigInteger(1, md5)).getBytes());
        // setup() drives the activity through create, start and resume, so it handles the Intent
        // as on a real launch.
        return Robolectric.buildActivity(WXPayEntryActivity.class, i).setup().get();
    }

    @Test
    public void payResultSuccessStoresPaidFailureClearsTradeNo() throws Exception {
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("videoshare", 0);
        // Seeding a non-null value lets assertNull show that the failure result cleared it.
        VApplication.tradeNo = "1001";
        Activity a = payResult(-1);
        assertEquals("支付失败,请重试!", ShadowToast.getTextOfLatestToast());
        assertNull(VApplication.tradeNo);
        assertFalse(sp.getBoolean("paid", false));
        assertTrue(a.isFinishing());
        a = payResult(0);
        assertEquals("感谢您的打赏!", ShadowToast.getTextOfLatestToast());
        assertTrue(sp.getBoolean("paid", false));
        assertTrue(a.isFinishing());
    }
}
