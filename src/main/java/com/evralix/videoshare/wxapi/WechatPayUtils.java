package com.evralix.videoshare.wxapi;

import android.app.Activity;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.evralix.util.HttpUtil;
import com.evralix.util.L;
import com.evralix.util.NetUtil;
import com.evralix.videoshare.VApplication;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class WechatPayUtils {
    
    private static final IWXAPI msgApi = WXAPIFactory.createWXAPI(VApplication.getInstance().getApplicationContext(), null);
    private static PayReq req = new PayReq();
    
    /**
     * 微信支付接口
     */
    public static void placeVIPOrder (final Activity context, String code, final Calback callback) {

        // Clearing tradeNo first means a failed request does not leave a previous order's number
        // behind.
        VApplication.tradeNo = null;
        Map<String, String> params = new HashMap<String, String>();
        params.put("code", code);
        NetUtil.extendCommonParams(params);

        Volley.newRequestQueue(context).add(new VJSONObjectRequest(Request.Method.POST, 
                VApplication.URL_PAY, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                final OrderInfo oi=new Gson().fromJson(response.toString(), OrderInfo.class);
                VApplication.prepayId=oi.prepayId;
                // tradeNo is an int in OrderInfo, so a reply lacking it becomes "0" here.
                VApplication.tradeNo=oi.tradeNo+"";
                // The callback is invoked on this new thread, not the main thread, so callers must
                // switch threads before touching views.
                new Thread(new Runnable(){
                    public void run () {
                        String url=parseUri(oi.url,oi.referer);
                        if (callback != null) {
                            callback.run(false, url);
                        }
                    } 
                }).start();
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                L.w("videoshare", "onErrorResponse" + error.toString());
                Toast.makeText(context, "服务器没有响应!", Toast.LENGTH_SHORT).show();
                // Both shown calls pass false for isForce. On error, url is null rather than the
                // empty string that parseUri returns for a null page.
                if (callback != null) {
                    callback.run(false, null);
                }
            }
        }));
    }  
    
    public interface Calback {
        public abstract void run (boolean isForce, String url);
    }
    
    private static String parseUri(String uri,String referer) {
        String res=HttpUtil.getString(uri, referer);
        if(res!=null){
            res=res.substring(res.indexOf("weixin://"),res.length());
            return res.substring(0,res.indexOf("\""));
        }else{
            return "";
        }
    }
    
    private static void genPayReq (String wxAppId, String wxMchId, String prepayId) {
        // Writes into the static req shared by all calls, so concurrent calls would overwrite each
        // other's fields.
        req.appId = wxAppId;
        req.partnerId = wxMchId;
        req.prepayId = prepayId;
        req.packageValue = "Sign=WXPay";
        req.nonceStr = genNonceStr();
        req.timeStamp = String.valueOf(genTimeStamp());
        
        List<NameValuePair> signParams = new LinkedList<NameValuePair>();
        // The parameters are added in ascending key order, and genAppSign joins them in list
        // order, so this order fixes the signed string.
        signParams.add(new BasicNameValuePair("appid", req.appId));
        signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
        signParams.add(new BasicNameValuePair("package", req.packageValue));
        signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
        signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
        signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));
        
        req.sign = genAppSign(signParams);
        // The app id is registered before sending so the SDK accepts the request.
        msgApi.registerApp(wxAppId);
        msgApi.sendReq(req);
    }
    
    private static String genNonceStr() {
        Random random = new Random();
        // The result is the digest of a decimal number from 0 to 9999.
        return MD5.getMessageDigest(String.valueOf(random.nextInt(10000)).getBytes());
    }

    private static long genTimeStamp() {
        // Converts to whole seconds, e.g. 1700000000123 ms becomes 1700000000.
        return System.currentTimeMillis() / 1000;
    }
    
    private static String genAppSign(List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder();
        // For [a=1, b=2] this builds "a=1&b=2&" and then appends the key entry. The trailing '&'
        // from the loop is what separates the key from the last parameter.
        for (int i = 0; i < params.size(); i++) {
            sb.append(params.get(i).getName());
            sb.append('=');
            sb.append(params.get(i).getValue());
            sb.append('&');
        }
        sb.append("key=");
        sb.append("YOUR_WECHAT_API_KEY");
         
        String appSign = MD5.getMessageDigest(sb.toString().getBytes()).toUpperCase();
        return appSign;
    }
    
}
