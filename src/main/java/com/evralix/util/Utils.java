package com.evralix.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class Utils {
    public static boolean lacksPermission(Context mContexts, String permission) {

        //当条件满足权限为-1，
        return ContextCompat.checkSelfPermission(mContexts,permission) == PackageManager.PERMISSION_DENIED;
    }

    /**
     * Returns true at the first denied permission. An empty array gives false.
     */
    public static boolean lacksPermissions(String[] permissions, Context context) {

        for (String permission : permissions) {
            if (lacksPermission(context, permission)) {
                return true;//当得知有权限没有授予，就会返回true
            }
        }
        return false;
    }
}
