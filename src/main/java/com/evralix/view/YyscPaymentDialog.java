/*
 * Shows a dialog pinned to the bottom of the screen at full screen width, offering WeChat and
 * Alipay buttons. As written, each button only dismisses the dialog. The two shorter constructors
 * differ only in theme: one takes it from the caller, the other uses the general dialog style.
 */
package com.evralix.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.evralix.videoshare.R;

public class YyscPaymentDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = "[MS-Notify]";

    private Handler parentHandler;

    public YyscPaymentDialog(Context context, int theme) {
        super(context, theme);
    }

    public YyscPaymentDialog(Context context) {
        super(context, R.style.style_dialog_general);
    }

    public YyscPaymentDialog(Context context, Handler handler) {
        super(context, R.style.style_dialog_general);
        this.parentHandler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_yysc_payment);

        findViewById(R.id.btn_weixin).setOnClickListener(this);
        findViewById(R.id.btn_alipay).setOnClickListener(this);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // The current window attributes are copied first so that only width and gravity change and
        // other settings are kept.
        params.copyFrom(getWindow().getAttributes());
        // Width is the full display width in pixels, e.g. 1080 on a 1080-pixel-wide screen, so the
        // dialog spans edge to edge.
        params.width = getContext().getResources().getDisplayMetrics().widthPixels;
        params.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        // Both handled ids dismiss the dialog without any further action. A click from any other
        // view does nothing.
        switch (v.getId()) {
        case R.id.btn_weixin:
            dismiss();
            break;
        case R.id.btn_alipay:
            dismiss();
            break;
        }
    }
}
