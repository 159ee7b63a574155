/*
 * Shows a consent screen before the app starts, unless the "privacy" flag in preferences is
 * already true, in which case it goes straight to SplashActivity. The text is the first string
 * resource, then two coloured links, then the second string resource. Each link opens WebActivity
 * with a "type" extra of "proto" or "privacy". Agreeing stores the flag and opens SplashActivity;
 * rejecting just closes the screen.
 */
package com.evralix.videoshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

public class PrivacyActivity extends Activity implements View.OnClickListener{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is set only in onClick on agree, so the screen shows until the user agrees
        // once.
        if(Util.getConfig(this, "privacy", false)){
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            // Returns so the content view and links are not built for an activity that is already
            // finishing.
            return;
        }
        setContentView(R.layout.activity_splash);
        TextView tvContent = (TextView) findViewById(R.id.tvContent);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans
        // appended below.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        final String textPUTitle = "《用户协议》";
        SpannableStringBuilder  spLink1 = new SpannableStringBuilder(textPUTitle);
        // Both spans cover the whole link text; the colour comes from this span because
        // updateDrawState below does not call the superclass, which would apply the link colour.
        spLink1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), 0, spLink1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spLink1.setSpan(new ProtoClick(), 0, spLink1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        final String textPPTitle = "《隐私政策》";
        SpannableStringBuilder  spLink2 = new SpannableStringBuilder(textPPTitle);
        spLink2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), 0, spLink2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spLink2.setSpan(new PrivacyClick(), 0, spLink2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvContent.setText(R.string.privacy_desc1);
        tvContent.append(spLink1);
        tvContent.append("和");
        tvContent.append(spLink2);
        tvContent.append(getText(R.string.privacy_desc2));
        findViewById(R.id.btn_agree).setOnClickListener(this);
        findViewById(R.id.btn_reject).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The flag is stored before SplashActivity starts, so later launches skip this screen.
        if(view.getId() == R.id.btn_agree){
            Util.putConfig(this, "privacy",true);
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();
        }
        if(view.getId() == R.id.btn_reject){
            finish();
        }
    }
    private class ProtoClick extends ClickableSpan {
        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(PrivacyActivity.this, WebActivity.class);
            intent.putExtra("type", "proto");
            PrivacyActivity.this.startActivity(intent);
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            // Only turns the underline off; the superclass is not called, so the ClickableSpan's
            // default link colour and underline are not applied.
            ds.setUnderlineText(false);
        }
    }

    private class PrivacyClick extends ClickableSpan {
        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(PrivacyActivity.this, WebActivity.class);
            intent.putExtra("type", "privacy");
            PrivacyActivity.this.startActivity(intent);
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    }
}
