/*
 * Reads the UMENG_CHANNEL string from the manifest meta-data and returns "" when there is no
 * meta-data, no such key, or the package lookup fails.
 */
package com.evralix.videoshare.wxapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AndroidUtil {

	/**
	 * The UMENG_CHANNEL meta-data, "" when it is missing.
	 */
	public static String getUmengChannel(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Bundle.getString gives null for a value that is not a string, so a numeric channel
			// also ends as "".
			String channel = info.metaData == null ? null : info.metaData.getString("UMENG_CHANNEL");
			return channel == null ? "" : channel;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
