package com.evralix.videoshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Sends the device info once, then opens the main screen.
 */
public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VApplication.getInstance().commitInfo();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
