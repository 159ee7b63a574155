package com.evralix.util;

import android.app.Activity;
import android.os.Build;
import android.widget.Toast;

import com.evralix.videoshare.VApplication;
import com.evralix.videoshare.wxapi.WechatPayUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fire-and-forget network helpers. Each call starts its own thread and swallows every exception,
 * so callers never get an error back.
 */
public class NetUtil {
	public static void commitUserInfo() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// A failure reading a device identifier or sending the request is dropped
				// silently, and nothing is retried.
				try {
					String imei = AndroidUtil.getImei(VApplication.getInstance());
					String mac = AndroidUtil.getMac(VApplication.getInstance());
					String imsi = AndroidUtil.getImsi(VApplication.getInstance());
					String phone_model = Build.MODEL;
					boolean root = AndroidUtil.isRootSystem();
					int android_version = android.os.Build.VERSION.SDK_INT;

					Map<String, String> params = new HashMap<String, String>();
					params.put("cmd", "submit_device_info");
					params.put("imei", imei);
					params.put("imsi", imsi);
					params.put("mac", mac);
					params.put("phone_model", phone_model);
					// Root state is sent as "1" or "0", not as "true" or "false".
					params.put("root", root ? 1 + "" : 0 + "");
					params.put("android_version", android_version + "");

					extendCommonParams(params);
					HttpUtil.getString(VApplication.URL_CMD, params);
				} catch (Exception e) {

				}
			}
		}).start();
	}

	public static void loadConfig(final Runnable run) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					extendCommonParams(params);
					String result = HttpUtil.getString(VApplication.URL_CONFIG, params);
					parseConfig(result);
				} catch (Exception e) {

				}
				// The callback runs on this worker thread, even after a failed request or parse.
				if (run != null) {
					run.run();
				}
			}
		}).start();
	}

	/**
	 * Synchronized on the class, so responses from loadConfig and verifyPay threads update
	 * MARKET_CHECKED one at a time.
	 */
	private synchronized static void parseConfig(String data) {
		JSONObject json = JSONUtil.getJSON(data);
		int code = JSONUtil.getInt(json, "code");
		if (code == 200) { // 成功
			JSONObject jsonData = JSONUtil.getJSON(json, "data");
			// MARKET_CHECKED changes only when code is 200 and data contains the key. A missing
			// key leaves the previous value.
			if (jsonData != null && jsonData.has("market_checked")) {
				VApplication.MARKET_CHECKED = JSONUtil.getBoolean(jsonData, "market_checked", false);
			}
		}
	}

	public static void verifyPay(String tradeNo, final Runnable run) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("out_trade_no", VApplication.tradeNo);
					extendCommonParams(params);
					String result = HttpUtil.getString(VApplication.URL_PAY_VERIFY, params);
					parseConfig(result);
				} catch (Exception e) {

				}
				if (run != null) {
					run.run();
				}
			}
		}).start();
	}

	/**
	 * Fills the given map in place and returns that same map. Existing keys with these names are
	 * overwritten.
	 */
	public static Map<String, String> extendCommonParams(Map<String, String> params) {
		// Current epoch milliseconds, so two requests with otherwise equal parameters still
		// differ.
		params.put("random", Long.toString(System.currentTimeMillis()));
		params.put("userId", VApplication.getInstance().getAppUserId());
		params.put("packageName", VApplication.getInstance().getPackageName());
		params.put("version", AndroidUtil.getVersion(VApplication.getInstance()) + "");
		params.put("tag", com.evralix.videoshare.wxapi.AndroidUtil.getUmengChannel(VApplication.getInstance()));
		return params;
	}

	public static void requestPayOrder(final Activity context, final WechatPayUtils.Calback run) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					NetUtil.extendCommonParams(params);
					params.put("cmd", "2");
					String vip_type = "13";
					params.put("vip_type", vip_type);
					String result = HttpUtil.getString(VApplication.URL_PAY, params);
					// In the null branch, in the catch, and for result values other than 0, 1 or
					// 2, the callback is never called.
					if (result != null) {
						JSONObject json = com.evralix.videoshare.wxapi.JSONUtil.getJSON(result);
						int res = com.evralix.videoshare.wxapi.JSONUtil.getInt(json, "result");
						if (res == 0) {
							// 支付请求失败
							Toast.makeText(context, "支付请求失败", Toast.LENGTH_SHORT).show();
							if (run != null) {
								run.run(false, null);
							}
						} else if (res == 1 || res == 2) {
							// 支付请求失败
							L.w("videoshare", "payment failed.");
							Toast.makeText(context, "支付请求失败", Toast.LENGTH_SHORT).show();
							if (run != null) {
								run.run(false, null);
							}
						}
					} else {
						Toast.makeText(context, "服务器开小差了!", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, "网络异常!", Toast.LENGTH_SHORT).show();
				}
			}
		}).start();
	}
}
