/*
 * Hosts a WebView page for signing in or for a long-video feature, chosen by a boolean extra, plus
 * buttons that open a profile screen, copy a stored card code or send fixed addresses to an
 * outside viewer. A WebViewClient keeps a stack of visited addresses and swaps three image paths
 * for a bundled transparent image. When the page asks for a file, the WebChromeClient stores the
 * callback in one of two fields and launches a video picker; onActivityResult hands the picked
 * item back to whichever callback is waiting and clears it. onResume switches to the paid layout
 * once a card code is stored.
 */
package com.evralix.videoshare;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.evralix.util.L;
import com.evralix.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

public class LoginActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Extras from the launching intent; DSP defaults to false when absent, which makes
        // initWebview load the login address.
        url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        dsp = getIntent().getBooleanExtra("DSP",false);
        handler = new Handler();
        ((TextView)findViewById(R.id.title)).setText(title);

        findViewById(R.id.btn_close).setOnClickListener(this);
        findViewById(R.id.btn_help).setOnClickListener(this);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_dasp).setOnClickListener(this);
        findViewById(R.id.btn_copy).setOnClickListener(this);
        findViewById(R.id.btn_vip_center).setOnClickListener(this);
        findViewById(R.id.btn_pay).setOnClickListener(this);
        webview = (WebView) findViewById(R.id.webview);
        // Must follow the webview lookup above, because initWebview uses the field straight away.
        initWebview();
    }

    boolean dsp = false;
    Handler handler;
    /**
     * Starts the load, then applies settings and installs both clients; JavaScript, DOM storage
     * and script-opened windows are enabled for the hosted pages.
     */
    private void initWebview(){
        if(dsp) {
            webview.loadUrl("http://api.videoshare.example/open/url/redirect/dzg_dsp");
        }
        else {
            webview.loadUrl("http://api.videoshare.example/open/url/redirect/dzg_login");
        }
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setLoadsImagesAutomatically(true);
        //给定一个webviewclient，这里解析处理了一些事件
        webview.setWebViewClient(new WebViewClient() {

            @Override

            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // When mIsloading is set, the top entry is dropped before the new address is
                // recorded, so the new page takes the old one's slot; the size check keeps pop
                // from throwing EmptyStackException on an empty stack.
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
                L.v("FairyDebug", "URL加载完毕"+ url);
                super.onPageFinished(view, url);
                // Either branch leaves the flag false, so any finished page, including about:
                // pages, ends the flagged load.
                if (mIsloading) {
                    mIsloading = false;
                } else if (url.startsWith("about:")) {
                    mIsloading = false;
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Lower-casing makes the suffix match case-insensitive, so a path ending in
                // STATIC/IMAGES/LOGO.PNG is replaced too.
                String lowerUrl = url.toLowerCase();
                // 用透明图片替换页面上的这些图片
                if (lowerUrl.endsWith("static/images/logo.png")
                        || lowerUrl.endsWith("/static/images/dashipin.png")||lowerUrl.endsWith("/static/images/headimg.png")) {
                    try {
                        // The asset stream is handed to WebView inside the response; if opening it
                        // throws, control falls through to the default handling below.
                        InputStream inputStream = getAssets()
                                .open("transparent.png");
                        return new WebResourceResponse("image/png", "UTF-8",
                                inputStream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                return super.shouldInterceptRequest(view, lowerUrl);

            }

            @Override

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets this WebView load every navigation itself instead of
                // passing it to another app.
                return false;

            }
        });
        WebSettings webSettings = webview.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webview.setWebChromeClient(new WebChromeClient() {
            // The three openFileChooser variants carry no @Override; each keeps the single-Uri
            // callback and opens the picker, so onActivityResult answers them with one Uri.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                uploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            public void openFileChooser(
                    ValueCallback uploadMsg, String acceptType) {
                uploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            public void openFileChooser(
                    ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                uploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true tells WebView the array callback will be answered later, which
                // onActivityResultAboveL does once the picker returns.
                uploadMessageAboveL = filePathCallback;
                openImageChooserActivity();
                return true;
            }
        });
    }
    /**
     * Request code that ties the picker result in onActivityResult back to this page's pending
     * callback.
     */
    private final static int FILE_CHOOSER_RESULT_CODE = 10000;
    /**
     * Each callback is set by a chooser request and reset to null after its value is delivered, so
     * a later request starts without a stale one.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;


    /**
     * Pushes only non-empty addresses that differ, ignoring case, from the current top; an empty
     * stack gives a null top, which never matches, so the first address is always pushed.
     */
    private void recordUrl(String url) {
        if (!StringUtil.isEmpty(url) && !url.equalsIgnoreCase(getLastPageUrl())) {
            mUrls.push(url);
        }
    }

    private synchronized String getLastPageUrl() {
        return (mUrls.size() > 0) ? mUrls.peek() : null;
    }

    /**
     * Needs two entries: discards the current page and returns the one before it, removing it too.
     * E.g. a stack A, B, C returns B and leaves A; with fewer than two entries it returns null and
     * changes nothing.
     */
    public String popLastPageUrl() {
        if (mUrls.size() >= 2) {
            mUrls.pop();
            return mUrls.pop();
        }
        return null;
    }

    @Override
    public void onPause(){
        super.onPause();
    }
    @Override
    public void onResume(){
        super.onResume();
        // With no stored card code the layouts stay as inflated; otherwise the code is shown and
        // the paid panel replaces the unpaid one. Doing this in onResume also picks up a code
        // saved while another screen was in front.
        if(StringUtil.isEmpty(Util.getConfig(this,"cardWx","")))
            return;
        ((TextView)findViewById(R.id.textCardNum)).setText("VIP卡密:\n"+Util.getConfig(this,"cardWx",""));
        findViewById(R.id.layout_paid).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_not_pay).setVisibility(View.GONE);
    }
    private WebView webview;
    /**
     * Visited addresses, newest on top, fed by onPageStarted through recordUrl.
     */
    private final Stack<String> mUrls = new Stack<String>();
    private boolean mIsloading = false;
    private String url = "";

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The pay and VIP-centre buttons both open the same profile screen.
            case R.id.btn_pay:
                Intent intent = new Intent(LoginActivity.this,ProfileActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_vip_center:
                Intent intent1 = new Intent(LoginActivity.this,ProfileActivity.class);
                startActivity(intent1);
                break;
            case R.id.btn_copy:
                // Copies whatever the cardWx config holds, an empty string if nothing is stored,
                // and confirms with a toast.
                ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(Util.getConfig(this,"cardWx",""));
                Toast.makeText(this,"会员卡号已复制",Toast.LENGTH_SHORT).show();
                break;
            case R.id.btn_dasp:
                // The long-video, help and login buttons hand fixed addresses to any app that
                // handles ACTION_VIEW rather than loading them in this WebView.
                Uri uri3 = Uri.parse("http://api.videoshare.example/open/url/redirect/dzg_dsp");
                Intent intent3 = new Intent(Intent.ACTION_VIEW,uri3);
                startActivity(intent3);
                break;
            case R.id.btn_close:
                finish();
                break;
            case R.id.btn_help:
                Uri uri1 = Uri.parse("http://api.videoshare.example/open/url/redirect/dzg_help");
                Intent intent2 = new Intent(Intent.ACTION_VIEW,uri1);
                startActivity(intent2);
                break;
            case R.id.btn_login:
                Uri uri = Uri.parse("http://api.videoshare.example/open/url/redirect/dzg_login");
                Intent intent4 = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(intent4);
                break;
            default:
                break;
        }
    }

    private void openImageChooserActivity() {
        // The type filter limits the picker to openable video items; the choice comes back through
        // onActivityResult under FILE_CHOOSER_RESULT_CODE.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("video/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            // With no page callback waiting, the result is ignored. A cancelled pick or a missing
            // intent yields null, which is still passed on so the waiting callback is released.
            if (null == uploadMessage && null == uploadMessageAboveL) return;
            Uri result = intent == null || resultCode != RESULT_OK ? null
                    : intent.getData();
            // The array callback takes precedence and is handled by onActivityResultAboveL;
            // otherwise the single-Uri callback gets the one Uri and is cleared.
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
            return;
        Uri[] results = null;
        // Builds one Uri per clip item for a multi-item pick, but a non-null data string then
        // replaces that array with a single entry. E.g. two clip items plus a data string give a
        // one-element array; a cancel leaves results null.
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        // Delivered even when null, then cleared so the next onShowFileChooser starts without a
        // stale callback.
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }


}
