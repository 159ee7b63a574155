package com.evralix.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class HttpsUtil {

	/**
	 * The client that fetches the pay page, with HttpUtil's 20 s connect timeout.
	 */
	public static HttpClient getMyHttpsClient() {
		HttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 20000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 22000);
		return client;
	}
}
