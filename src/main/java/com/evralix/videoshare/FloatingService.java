package com.evralix.videoshare;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evralix.floating.ViewManager;
import com.evralix.util.Utils;

import java.util.Date;
import java.util.List;

/**
 * Every 2 seconds, checks the foreground package. The ball is shown only while "service_floating"
 * is on and that package is "com.tencent.mm".
 */
public class FloatingService extends Service {
    Handler handler;

    public FloatingService() {
    }

    @Override
    public void onCreate() {
        // Created on the main thread in onCreate, so posted show and hide calls run there.
        handler = new Handler();
        startListen();
        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startListen() {

        thread = new Thread() {
            @Override
            public void run() {
                // Loops until stopListen interrupts it, and each pass sleeps 2000 ms.
                while (!isInterrupted()) {
                    String top = getTopAppName();
                    final ViewManager viewManager = ViewManager.getInstance(FloatingService.this);
                    // 判断这个功能有没有开启
                    if (!Util.getConfig(FloatingService.this, "service_floating", false)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                viewManager.hideFloatBall();
                            }
                        });
                        SystemClock.sleep(2000);
                        continue;
                    }
                    if ("com.tencent.mm".equals(top)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                viewManager.showFloatBall();
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                viewManager.hideFloatBall();
                            }
                        });
                    }
                    SystemClock.sleep(2000);
                }
            }
        };
        thread.start();
    }

    Thread thread;

    private void stopListen() {
        thread.interrupt();
    }

    @Override
    public void onDestroy() {
        stopListen();
        super.onDestroy();
    }

    public String getTopAppName() {
        ActivityManager mActivityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        String topActivityClassName = "";
        // Any failure leaves "", which matches no package, so the ball gets hidden.
        try {
            //android.os.Build.VERSION_CODES.LOLLIPOP版本是21
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                topActivityClassName = getLollipopFGAppPackageName(this);
            } else {
                // An empty task list throws IndexOutOfBoundsException, which the catch below turns
                // into "".
                List<ActivityManager.RunningTaskInfo> runningTaskInfos = mActivityManager.getRunningTasks(1);
                ComponentName f = runningTaskInfos.get(0).topActivity;
                topActivityClassName = f.getPackageName();
            }
        } catch (Exception er) {
            er.printStackTrace();
        }
        return topActivityClassName;
    }

    //获取前台应用包名
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private String getLollipopFGAppPackageName(Context ctx) {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Utils.lacksPermission(ctx, Manifest.permission.PACKAGE_USAGE_STATS);
            }
            UsageStatsManager usageStatsManager = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
            Date sDate = new Date();
            Date eDate = new Date();
            long st = sDate.getTime(); // 当前系统时间
            // The query window is the last 60 s, i.e. now minus 60000 ms.
            long et = eDate.getTime() - 1000 * 60; // 一分钟前的时间
            // Without usage access granted, this list is empty and "" is returned.
            List<UsageStats> queryUsageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, // 基于的时间段
                    et,
                    st );// 时间区间
            if (queryUsageStats.size() > 0) {
                Log.i("LPU", "queryUsageStats size: " + queryUsageStats.size());
            }
            long temp = 0;
            String topPackageName = "";
            for (int i = 0; i < queryUsageStats.size(); i++) {
                UsageStats usageStats = queryUsageStats.get(i);
                // Logging only; the result does not depend on it.
                if (i == 0 && !"org.pervacio.pvadiag".equals(usageStats.getPackageName())) {
                    Log.i("LPU", "PackageName: " + usageStats.getPackageName() + " " + usageStats.getLastTimeStamp());
                }
                // Keeps the package with the latest last-use time. On a tie, the earlier entry
                // wins, and an entry with time 0 never wins.
                if (usageStats.getLastTimeStamp() > temp) {
                    topPackageName = usageStats.getPackageName();
                    temp = usageStats.getLastTimeStamp();
                }
            }
            return topPackageName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

}
