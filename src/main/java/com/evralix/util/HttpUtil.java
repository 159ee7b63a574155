/*
 * Fetches HTTP resources with the Apache HttpClient API and turns them into strings, bitmaps or
 * files. request builds a fresh DefaultHttpClient per call with connect and read timeouts and
 * redirects enabled. It sends a GET, or a UTF-8 form POST when parameters are given. getEntity
 * keeps the body only for status 200, and getImage, downloadFile and most getString overloads
 * build on getEntity. Failures become null or false instead of exceptions, except for the I/O
 * errors that request itself rethrows; the singleton holds no state, as every method is static.
 */
package com.evralix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpUtil {
	/**
	 * Created eagerly when the class loads; getInstance just returns it.
	 */
	private static HttpUtil INSTANCE = new HttpUtil();

	private HttpUtil() {
	}

	public static synchronized HttpUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Uses a 20 second timeout. Returns null for an empty url, a non-200 reply, a body that is not
	 * streamed, undecodable data or any exception.
	 */
	public static Bitmap getImage(String url) {
		if (StringUtil.isEmpty(url)) {
			return null;
		}
		try {
			HttpEntity entity = getEntity(url, null, 20000);
			if (entity != null && entity.isStreaming()) {
				try (InputStream in = entity.getContent()) {
					return BitmapFactory.decodeStream(in);
				}
			}
		} catch (Exception e) {
			
		}
		return null;
	}

	/**
	 * Receives progress as a whole percent through load, and one onOk call after the last byte is
	 * written.
	 */
	public static interface DownloadListener {
		void onOk();

		void load(long f);
	}

	/**
	 * Returns true only after every byte was copied. The target file is overwritten, and its
	 * parent folders are created when the file does not exist yet.
	 */
	public static boolean downloadFile(String url, String file, DownloadListener listener) {
		if (StringUtil.isEmpty(url) || StringUtil.isEmpty(file)) {
			return false;
		}
		try {
			HttpEntity entity = getEntity(url, null, 20000);
			if (entity == null) {
				return false;
			}
			// This can be -1 or 0 when the server sends no length; progress is then not reported.
			long f = entity.getContentLength();
			File fi = new File(file);
			if (!fi.exists()) {
				fi.getParentFile().mkdirs();
			}
			try (InputStream is = entity.getContent(); OutputStream os = new FileOutputStream(file)) {
				byte[] buf = new byte[1024];
				int len = -1;
				long pro = 0;
				int pros = 0;
				int lastPros = 0;
				while ((len = is.read(buf)) != -1) {
					os.write(buf, 0, len);
					if (listener != null && f > 0) {
						pro += len;
						// Percent done, e.g. 1024 of 2048 bytes gives 50.
						pros = (int) (pro * 100 / f);
						// Callbacks fire only when the percent changes; for example, a 3000-byte
						// body read in 1024-byte chunks reports 34, 68 and 100.
						if(pros == lastPros )continue;//进度未变化时不回调
						listener.load(pros);
						lastPros = pros;
					}
				}
				if (listener != null) {
					// Runs inside the stream block, so the output file is still open when onOk is
					// called.
					listener.onOk();
				}
			}
		} catch (Exception e) {
			// Both streams are closed by now. Any failure removes the partly written file, so no
			// truncated download is left behind.
			try {
				File fi = new File(file);
				if (fi.exists()) {
					fi.delete();
				}
			} catch (Exception e2) {
			}
			return false;
		}
		return true;
	}

	/**
	 * Uses the client from HttpsUtil instead of request and sets no timeout here. Returns the body
	 * decoded as UTF-8 whatever the status code; I/O failures give null.
	 */
	public static String getString(String url,String referer) {

        // 获取HttpClient对象  
        HttpClient httpClient = HttpsUtil.getMyHttpsClient();  
        // 请求方式  
        HttpGet getMethod  = new HttpGet(url);  
        getMethod.setHeader("Referer", referer);
        
        try {  
            HttpResponse response = httpClient.execute(getMethod);  
          return EntityUtils.toString(response.getEntity(), "utf-8");
        } catch (ClientProtocolException e) {  
            e.printStackTrace();  
        } catch (IOException e) {  
            e.printStackTrace();  
        }
		return null;
	}

	/**
	 * Defaults are a 20000 ms timeout and UTF-8 decoding.
	 */
	public static String getString(String url) {
		return getString(url, null, 20000, "UTF-8");
	}

	public static String getString(String url, Map<String, String> paras) {
		return  getString(url, paras, 20000, "UTF-8");
	}
	public static String getString(String url, Map<String, String> paras,int timeout) {
		return getString(url, paras, timeout, "UTF-8");
	}
	/**
	 * Parse and I/O errors are swallowed, so null means an empty url, no 200 reply or a failed
	 * read.
	 */
	public static String getString(String url, Map<String, String> paras,int timeout,String charsetName) {
		String str = null;
		try {
			 HttpEntity entity = getEntity(url, paras,timeout);
			 if(entity != null){
				 str = EntityUtils.toString(entity,charsetName);
			 }
		} catch (ParseException e) {
		} catch (IOException e) {
		}
		return str;
	}

	/**
	 * A null result from request, a missing status line, any status other than 200, and I/O errors
	 * all return null.
	 */
	public static HttpEntity getEntity(String url, Map<String, String> paras,int timeout) {
		HttpEntity entity = null;
		try {
			HttpResponse response = request(url, paras,timeout);
			if (response == null) {
				return null;
			}
			if (response.getStatusLine() == null) {
				return null;
			}
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				entity = response.getEntity();
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		return entity;
	}

	public static HttpResponse request(String url, Map<String, String> paras,int timeout) throws ClientProtocolException, IOException {
		if (StringUtil.isEmpty(url)) {
			return null;
		}
		HttpResponse  response = null;
		HttpUriRequest httpUriRequest = null;
		try {
			HttpClient client = new DefaultHttpClient();
			//设置超时
			HttpConnectionParams.setConnectionTimeout(client.getParams(), timeout);
			HttpConnectionParams.setSoTimeout(client.getParams(), timeout+2000);
			
			HttpClientParams.setRedirecting(client.getParams(), true);
			httpUriRequest = new HttpGet(url.trim());
			// 有参数时改用POST表单提交
			if (!StringUtil.isEmpty(paras)) {
				HttpPost post = new HttpPost(url.trim());
				List<NameValuePair> list = new ArrayList<NameValuePair>(1);
				for (Entry<String, String> e : paras.entrySet()) {
					list.add(new BasicNameValuePair(e.getKey(), e.getValue()));
				}
				try {
					post.setEntity(new UrlEncodedFormEntity(list, HTTP.UTF_8));
					httpUriRequest = post;
				} catch (UnsupportedEncodingException e1) {
				}

			}
			response = client.execute(httpUriRequest);
			
		} catch (UnknownHostException e) {
			return null;
		}
		return response;
	}

}
