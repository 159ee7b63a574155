/*
 * Receives the result of a WeChat payment request and reports it to the user. The SDK routes the
 * launching intent to this handler. A successful pay response stores a "paid" flag in config. A
 * failed response clears the shared trade number. In either case a pay-type response shows a toast
 * and closes the activity.
 */
package com.evralix.videoshare.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.evralix.videoshare.R;
import com.evralix.videoshare.Util;
import com.evralix.videoshare.VApplication;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXPayEntryActivity";

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);

        // handleIntent parses the launching intent and calls back into onReq or onResp on this
        // object.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the reused activity before the new intent is
        // dispatched.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);

        // A response that is not of the pay type leaves the activity open in both branches. A
        // failure of any type still clears tradeNo.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
                Toast.makeText(this, "感谢您的打赏!", Toast.LENGTH_LONG).show();
                Util.putConfig(this, "paid", true);
                finish();
            }
        }else{
            VApplication.tradeNo=null;

            if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
                Toast.makeText(this, "支付失败,请重试!", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

}
