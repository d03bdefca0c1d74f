/*
 * Creates a full-screen VideoView and starts the movie at once if external storage may already be
 * read. Otherwise it asks for that permission and starts the movie only when the answer grants it.
 * Subclasses supply only the path below the external storage root.
 */
package com.pelsavia;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.widget.VideoView;

import java.io.File;

/**
 * Plays the project's movie, found under the external storage by getMovieSubPath(), full screen.
 * The headset's 360 renderer is not rebuilt: a plain VideoView stands in for it.
 */
public abstract class VR360Activity extends Activity {

    private VideoView mVideoView;

    public abstract String getMovieSubPath();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVideoView = new VideoView(this);
        setContentView(mVideoView);
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            playMovie();
        } else {
            // Playback waits for onRequestPermissionsResult; the request code 0 is not checked
            // there.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any request code is accepted. An empty or denied answer leaves the view blank, and
        // permission is not asked for again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            playMovie();
        }
    }

    private void playMovie() {
        // The path is resolved against the external storage root, e.g. "Oculus/itvr2/itvr2.mp4"
        // becomes that file under it.
        mVideoView.setVideoPath(new File(Environment.getExternalStorageDirectory(), getMovieSubPath()).getPath());
        mVideoView.start();
    }
}
