/*
 * Static helpers for the app's manifest meta-data and version code, the telephony and Wi-Fi
 * identifiers, and a check for an su binary. The three identifier getters catch every exception,
 * including a missing permission, and return an empty string instead of null.
 */
package com.evralix.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.File;

public class AndroidUtil {

	/**
	 * A manifest meta-data flag; a missing one gives false.
	 */
	public static boolean getMetaBoolean(Context context, String key) throws PackageManager.NameNotFoundException {
		// NameNotFoundException is passed on to the caller here, unlike getVersion, which hides
		// it.
		ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
				PackageManager.GET_META_DATA);
		// metaData is null when the manifest declares none. Bundle.getBoolean gives false for a
		// missing key or a value that is not a boolean.
		return info.metaData != null && info.metaData.getBoolean(key);
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * The version code, 0 when it can't be read.
	 */
	public static int getVersion(Context context) {
		try {
			// Flags 0 are enough, since only versionCode is read.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * "" where the phone withholds the id.
	 */
	public static String getImei(Context context) {
		try {
			// Any exception here, such as a SecurityException when phone-state access is not
			// granted, ends in the catch and gives "".
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getImsi(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Same pattern as getImei: a null id or any exception gives "".
			String imsi = tm.getSubscriberId();
			return imsi == null ? "" : imsi;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getMac(Context context) {
		try {
			// A null manager or null connection info throws inside the try and also gives "".
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String mac = wm.getConnectionInfo().getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * True when an su binary is found in one of the usual folders.
	 */
	public static boolean isRootSystem() {
		// Only these five fixed folders are checked; an su binary anywhere else is not found.
		String[] dirs = { "/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/" };
		for (String dir : dirs) {
			if (new File(dir + "su").exists()) {
				return true;
			}
		}
		return false;
	}
}
