/*
 * Opens a player with the system media controls for one video file and starts playback as soon as
 * the activity is created.
 */
package com.garsarix.RamiliBaby.Gallery.UI;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.garsarix.RamiliBaby.AbstractActivities.BaseActivity;
import com.garsarix.RamiliBaby.R;

/**
 * Plays a gallery video, given by its file path in the "path" extra.
 */
public class GalleryVideoActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_video);

        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        // The caller must put the file's path under "path".
        videoView.setVideoPath(getIntent().getStringExtra("path"));
        videoView.start();
    }
}
