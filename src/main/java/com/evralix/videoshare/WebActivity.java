/*
 * Activity that shows one of two bundled text assets in a WebView, picked by the intent's "type"
 * extra. Its WebViewClient records visited URLs on a stack through recordUrl. It swaps requests
 * ending in static/images/logo.png for a transparent asset image and lets the WebView load every
 * URL itself. popLastPageUrl reads the stack back to step one page back, and the lifecycle methods
 * forward pause and resume to the WebView.
 */
package com.evralix.videoshare;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evralix.util.L;
import com.evralix.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

public class WebActivity extends Activity {
	private WebView webview;
	private final Stack<String> mUrls = new Stack<String>();
	private boolean mIsloading = false;
    Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		handler = new Handler();
		Intent intent = getIntent();
		String type = intent.getStringExtra("type");
		// Only the exact value "proto" selects the first asset; any other value, or a missing
		// extra, shows the second.
		String localUrl = "proto".equals(type) ? "file:///android_asset/用户协议.txt" : "file:///android_asset/隐私政策.txt";
		webview = (WebView) findViewById(R.id.webviewPrivacy);

		webview.loadUrl(localUrl);
		initWebview();
	}

	private void initWebview() {
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setLoadsImagesAutomatically(true);

		webview.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// While mIsloading is set, the new URL replaces the one on top of the stack
				// instead of being stacked above it.
				if (mIsloading) {
					if (mUrls.size() > 0) {
						mUrls.pop();
					}
				}
				recordUrl(url);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				L.v("FairyDebug", "URL加载完毕" + url);
				super.onPageFinished(view, url);
				if (mIsloading || url.startsWith("about:")) {
					mIsloading = false;
				}
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				// Lowercasing makes the suffix match case-insensitive, and the lowercased URL is
				// also what reaches the default handling.
				url = url.toLowerCase();
				if (url.endsWith("static/images/logo.png")) {
					try {
                        InputStream is =  getAssets().open("transparent.png");
						return new WebResourceResponse("image/png", "UTF-8", is);
					} catch (IOException e) {
						// If the asset cannot be opened, the request falls through to normal
						// loading.
						e.printStackTrace();
					}
				}
				return super.shouldInterceptRequest(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});

	}

	private void recordUrl(String url) {
		if (!StringUtil.isEmpty(url) && !url.equalsIgnoreCase(getLastPageUrl())) {
			mUrls.push(url);
		}
	}

	private synchronized String getLastPageUrl() {
		return mUrls.size() > 0 ? mUrls.peek() : null;
	}

	public String popLastPageUrl() {
		// Needs at least two entries: the current page is popped, then the one below it is popped
		// and returned. So [a, b, c] yields b and leaves [a]; with fewer entries nothing changes
		// and null is returned.
		if (mUrls.size() >= 2) {
			mUrls.pop();
			return mUrls.pop();
		}
		return null;
	}

	@Override
	public void onPause() {
		super.onPause();
		webview.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		webview.onResume();
	}

}
