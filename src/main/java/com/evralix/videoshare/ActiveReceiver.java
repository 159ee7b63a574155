package com.evralix.videoshare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ActiveReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // 悬浮功能配置开启时启动悬浮服务
        if (Util.getConfig(context, "service_floating", false)) {
            Intent service = new Intent(context, FloatingService.class);
            context.startService(service);
        }
    }
}
