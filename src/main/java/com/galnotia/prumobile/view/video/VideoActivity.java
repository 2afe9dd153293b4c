package com.galnotia.prumobile.view.video;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.galnotia.prumobile.R;
import com.galnotia.prumobile.util.Log;

/**
 * Full-screen player for the .mp4 links the browser hands over. The address comes in the "URL"
 * extra and is streamed by a VideoView with the standard media controls.
 */
public class VideoActivity extends Activity {

    private static final String TAG = "VideoActivity";

    public static final String EXTRA_URL = "URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        String url = getIntent().getStringExtra(EXTRA_URL);
        Log.d(TAG, "play " + url);

        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }
}
