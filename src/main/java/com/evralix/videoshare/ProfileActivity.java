/*
 * Handles the membership screen: paying for a card, recovering one by transaction id, or entering
 * a card number by hand. Results are saved as the "myCode" and "cardWx" strings through Util's
 * preferences. Paying is a two-step flow: placeVIPOrder returns a URI that is opened for the user
 * to pay, then the confirm button asks the server, using VApplication.prepayId, whether the card
 * was issued. Each server call is a POST of a map with a "cmd" key to VApplication.URL_CMD through
 * a new Volley queue; replies with code 200 carry a "data" object, and other replies show their
 * "desc" text in a toast.
 */
package com.evralix.videoshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.evralix.util.JSONUtil;
import com.evralix.util.L;
import com.evralix.util.NetUtil;
import com.evralix.util.StringUtil;
import com.evralix.videoshare.wxapi.VJSONObjectRequest;
import com.evralix.videoshare.wxapi.WechatPayUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProfileActivity extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // Created in onCreate on the main thread, so runnables posted from the pay callback run on
        // the UI thread.
        handler =  new Handler();
        findViewById(R.id.btn_pay).setOnClickListener(this);
        findViewById(R.id.btn_close).setOnClickListener(this);
        findViewById(R.id.btn_find_card).setOnClickListener(this);
        findViewById(R.id.btn_import_card).setOnClickListener(this);
        // Runs once per creation; the pay button stays visible unless a code is already stored.
        syncInfo();
    }
    private Handler handler;
    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();

    }

    /**
     * Does nothing without a stored "myCode". With one, it hides the pay button and posts a
     * "getMoney" request carrying that code.
     */
    private void syncInfo(){
        final  String myCode = Util.getConfig(this, "myCode", "");
        if(StringUtil.isEmpty(myCode)){
            return;
        }
        findViewById(R.id.btn_pay).setVisibility(View.GONE);
        Map m = new HashMap();
        m.put("cmd", "getMoney");
        m.put("myCode", myCode);
        // Adds the shared request parameters to the map before it is sent.
        NetUtil.extendCommonParams(m);
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        VJSONObjectRequest vJSONObjectRequest = new VJSONObjectRequest(
                Request.Method.POST, VApplication.URL_CMD, m,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The response's "data" field is read as an int with a default of 0.
                        JSONUtil.getInt(response, "data", 0);
                    }
                }
                , new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {
                L.w("videoshare", "onErrorResponse" + error.toString());
                // Failures show a toast; the pay button stays hidden.
                Toast.makeText(ProfileActivity.this, "获取信息失败", Toast.LENGTH_SHORT).show();
            }
        }
        );
        requestQueue.add(vJSONObjectRequest);
    }

    @Override
    public void onClick(View view) {
        // The ids are distinct, so at most one branch of either if runs for a click.
        if(view.getId() == R.id.btn_pay){
            purchase();
        }else if(view.getId() == R.id.btn_find_card){
            alertDialog();
        }else if(view.getId() == R.id.btn_import_card){
            importCard();
        }

       if(view.getId() == R.id.btn_close){
           finish();
        }
    }
    /**
     * Builds the pay dialog. Its pay button starts the order, and its ok button checks the result
     * through VApplication.prepayId, so ok only finds a card once an order has set that id.
     */
    private void purchase(){
        final Dialog dialog = new Dialog(this, R.style.style_dialog_general);
        dialog.setContentView(R.layout.dialog_pay);
        final TextView pay_title = (TextView)dialog.findViewById(R.id.pay_title);
        final View layoutConfirm = dialog.findViewById(R.id.layout_confirm);
        // This is the same view as the pay button clicked below; it is hidden so a second order is
        // not started from this dialog.
        final View layoutPay = dialog.findViewById(R.id.btn_pay);
        dialog.findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutPay.setVisibility(View.GONE);
                pay_title.setText("正在请求支付...");
                WechatPayUtils.placeVIPOrder(ProfileActivity.this, "", new WechatPayUtils.Calback() {
                    @Override
                    public void run(boolean result, final String data) {
                        //跳转到微信充值
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pay_title.setText("请确认支付结果");
                                // The data string from the order callback is opened as a URI for
                                // the user to complete payment, then the confirm layout is shown.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                                startActivity(intent);
                                layoutConfirm.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } );
            }
        });
        dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> m = new HashMap();
                m.put("cmd", "queryWXCard");
                // Identifies the order by the prepay id held in VApplication; alertDialog sends a
                // transactionId under the same command instead.
                m.put("prepayId", VApplication.prepayId);
                NetUtil.extendCommonParams(m);
                RequestQueue requestQueue = Volley.newRequestQueue(ProfileActivity.this);
                VJSONObjectRequest queryCardRequest = new VJSONObjectRequest(
                        Request.Method.POST, VApplication.URL_CMD, m,
                        new Response.Listener<JSONObject>()
                        {
                            @Override
                            public void onResponse(JSONObject response) {
                                int code = JSONUtil.getInt(response, "code",0);
                                if (code == 200) {
                                    JSONObject data = JSONUtil.getJSON(response, "data");
                                    String myCode = JSONUtil.getString(data, "myCode", "");
                                    String cardWx = JSONUtil.getString(data, "cardWx", "");
                                    // Both values default to an empty string if "data" lacks them,
                                    // so a 200 reply without them stores empty strings.
                                    Util.putConfig(ProfileActivity.this, "myCode", myCode);
                                    Util.putConfig(ProfileActivity.this, "cardWx", cardWx);
                                    // This findViewById resolves against the activity, not the
                                    // dialog, so it hides the screen's own pay button, as syncInfo
                                    // does.
                                    findViewById(R.id.btn_pay).setVisibility(View.GONE);
                                    dialog.dismiss();
                                }else {
                                    Toast.makeText(ProfileActivity.this, JSONUtil.getString(response, "desc"), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        , new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        L.w("videoshare", "onErrorResponse" + error.toString());
                        Toast.makeText(ProfileActivity.this, "服务器没有响应!", Toast.LENGTH_SHORT).show();
                    }
                }
                );
                requestQueue.add(queryCardRequest);
            }
        });
        dialog.show();
    }

    /**
     * Recovers a card from a payment transaction id the user types in, using the same
     * "queryWXCard" command as the pay flow.
     */
    private void alertDialog(){
        final EditText editText = new EditText(this);
        AlertDialog.Builder inputDialog = new AlertDialog.Builder(this);
        inputDialog.setTitle("请填写您的微信交易订单号").setView(editText);
        inputDialog.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String transactionId = editText.getText().toString();
                        // The positive button closes the dialog either way; an empty id only shows
                        // a toast and sends nothing.
                        if(!StringUtil.isEmpty(transactionId)){
                            Toast.makeText(ProfileActivity.this, "已发起激活申请!请等...", Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(ProfileActivity.this, "微信交易订单号不可为空", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Map<String, String> m = new HashMap();
                        m.put("cmd", "queryWXCard");
                        m.put("transactionId", transactionId);
                        NetUtil.extendCommonParams(m);
                        RequestQueue requestQueue = Volley.newRequestQueue(ProfileActivity.this);
                        VJSONObjectRequest queryCardRequest = new VJSONObjectRequest(
                                Request.Method.POST, VApplication.URL_CMD, m,
                                new Response.Listener<JSONObject>()
                                {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        int code = JSONUtil.getInt(response, "code",0);
                                        if (code == 200) {
                                            JSONObject data = JSONUtil.getJSON(response, "data");
                                            int money = JSONUtil.getInt(data, "money", 0);
                                            String myCode = JSONUtil.getString(data, "myCode", "");
                                            String cardWx = JSONUtil.getString(data, "cardWx", "");
                                            // Overwrites any stored code and card number with the
                                            // server's values; the screen stays open and its pay
                                            // button is not changed.
                                            Util.putConfig(ProfileActivity.this, "myCode", myCode);
                                            Util.putConfig(ProfileActivity.this, "cardWx", cardWx);
                                            Toast.makeText(ProfileActivity.this, "找回成功", Toast.LENGTH_SHORT).show();
                                        }else {
                                            Toast.makeText(ProfileActivity.this, JSONUtil.getString(response, "desc"), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                                , new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                L.w("videoshare", "onErrorResponse" + error.toString());
                                Toast.makeText(ProfileActivity.this, "服务器没有响应!", Toast.LENGTH_SHORT).show();
                            }
                        }
                        );
                        requestQueue.add(queryCardRequest);
                    }
                }).show();
    }

    /**
     * Saves a card number typed by the user without contacting the server, then closes the screen.
     */
    private void importCard(){
        final EditText editText = new EditText(this);
        AlertDialog.Builder inputDialog = new AlertDialog.Builder(this);
        inputDialog.setTitle("请输入您的会员卡号").setView(editText);
        inputDialog.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String cardWx = editText.getText().toString();
                        // An empty entry stores nothing and only shows a toast.
                        if(StringUtil.isEmpty(cardWx)){
                            Toast.makeText(ProfileActivity.this, "会员卡号不可为空", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Util.putConfig(ProfileActivity.this, "cardWx", cardWx);
                        Toast.makeText(ProfileActivity.this, "导入成功", Toast.LENGTH_SHORT).show();
                        dialogInterface.dismiss();
                        ProfileActivity.this.finish();
                    }
                }).show();
    }

    /**
     * Same import as importCard but in a custom dialog; the text is stored even when empty.
     */
    private void importCard1(){
        final Dialog dialog = new Dialog(this, R.style.style_dialog_general);
        dialog.setContentView(R.layout.dialog_import_card);
        final EditText edit_card= (EditText)dialog.findViewById(R.id.edit_card);
        dialog.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String cardWx = edit_card.getText().toString();
                Util.putConfig(ProfileActivity.this, "cardWx", cardWx);
                Toast.makeText(ProfileActivity.this, "导入成功", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                ProfileActivity.this.finish();
            }
        });
        dialog.show();
    }
}
