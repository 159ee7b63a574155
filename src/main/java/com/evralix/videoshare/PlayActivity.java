/*
 * Shows a VideoView with playback controls, points it at the path from the "video" intent extra
 * and starts playing right away.
 */
package com.evralix.videoshare;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the file named by the "video" extra.
 */
public class PlayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra("video"));
        // start can come before preparation finishes; VideoView begins playback once the video is
        // prepared.
        videoView.start();
    }
}
