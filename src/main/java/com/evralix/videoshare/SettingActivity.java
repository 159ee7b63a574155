/*
 * Opens WebActivity from either of two buttons: the proto button adds a "type" extra of "proto",
 * and the privacy button starts it with no "type" extra.
 */
package com.evralix.videoshare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        findViewById(R.id.btn_proto).setOnClickListener(this);
        findViewById(R.id.btn_privacy).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(this, WebActivity.class);
        if(view.getId() ==  R.id.btn_proto ){
            intent.putExtra("type", "proto");
        }
        startActivity(intent);
    }
}
