/*
 * Application subclass that keeps a static reference to itself and holds the server URLs and
 * payment fields the rest of the app reads. On start it reads the MARKET_CHECKED manifest flag.
 * When that flag is false, it asks NetUtil to load the remote config and hands over a runnable
 * that broadcasts "video.config.loaded". The other methods pass work on to NetUtil, adding the
 * package name or a once-only first_commit flag.
 */
package com.evralix.videoshare;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.evralix.util.AndroidUtil;
import com.evralix.util.NetUtil;

/**
 * 全局变量
 *
 */
public class VApplication extends Application {

    public static VApplication getInstance() {
        return INSTANCE;
    }

    private static VApplication INSTANCE;
    public static boolean DEBUG;
    public final static String APPID = "YOUR_APP_ID";

    /**
     * Evaluated once during class initialization, while DEBUG still holds its default false; the
     * URL fields below are joined from this value at the same time, so later changes to DEBUG
     * reach none of them.
     */
    public final static String HOST = DEBUG ? "172.24.236.246:18088" :
            "api.videohost.example";

    public static boolean MARKET_CHECKED = false;
    public static String URL_CMD = "http://" + HOST + "/web/app";
    public static String URL_PAY = "http://" + HOST + "/web/app/payWXCard";

    public static String URL_PAY_VERIFY = "http://" + HOST + "/pay/order/query/outTradeNo";
    public static String URL_CONFIG = "http://" + HOST + "/web/app/config";

    public static String tradeNo = "";
    public static String prepayId = "";

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;
        try {
            // If the package lookup throws NameNotFoundException, MARKET_CHECKED stays false and
            // the config load below still runs.
            MARKET_CHECKED = AndroidUtil.getMetaBoolean(this, "MARKET_CHECKED");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (MARKET_CHECKED == false) {
            loadConfig(new Runnable() {

                @Override
                public void run() {
                    final Intent intent = new Intent("video.config.loaded");
                    sendBroadcast(intent);
                }
            });
        }
    }

    public void loadConfig(Runnable runnable) {
        NetUtil.loadConfig(runnable);
    }

    public void verifyPay(Runnable runnable) {
        String package_name = AndroidUtil.getPackageName(this);
        NetUtil.verifyPay(package_name, runnable);
    }

    public void commitInfo() {
        // The flag defaults to true, so the first call uploads; storing false afterwards makes
        // every later call return early.
        boolean need_upload = Util.getConfig(this, "first_commit", true);
        if (!need_upload) {
            return;
        }

        NetUtil.commitUserInfo();

        Util.putConfig(this, "first_commit", false);
    }

    public String getAppUserId() {
        return AndroidUtil.getImei(this);
    }
}
