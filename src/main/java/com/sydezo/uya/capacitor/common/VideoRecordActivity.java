/*
 * Hosts video recording as two fragments swapped in one container. onCreate loads the layout,
 * switches to immersive full-screen, reads a VideoRecordConfig from the "config" extra and gives
 * it to both fragments, then shows the recording fragment. showPreview and showRecord are public
 * and replace the container's content with one fragment or the other. Both fragment instances are
 * created once per activity and reused on every swap.
 */
package com.sydezo.uya.capacitor.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sydezo.uya.capacitor.common.fragments.VideoRecordFragment;
import com.sydezo.uya.capacitor.common.fragments.VideoRecordPreviewFragment;
import com.sydezo.uya.capacitor.common.model.VideoRecordConfig;

public class VideoRecordActivity extends AppCompatActivity {

    static {
        // The native library is loaded when the class is initialized, before any instance exists;
        // if it cannot be loaded, class initialization fails.
        System.loadLibrary("jingle_peerconnection_so");
    }

    private final static String tag = VideoRecordActivity.class.toString();

    private VideoRecordFragment mVideoRecordFragment;

    private VideoRecordPreviewFragment mPreviewFragment;

    private VideoRecordConfig mConfig;

    public VideoRecordActivity() {
        // Both fragments are created up front, so switching reuses the same instances along with
        // the config given to them in onCreate.
        mVideoRecordFragment = new VideoRecordFragment();
        mPreviewFragment = new VideoRecordPreviewFragment();
        mConfig = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_record);

        Window window = this.getWindow();
        window.getDecorView().setSystemUiVisibility(
                // Keep the bars hidden after the user swipes them in.
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

                        // Layout around the content pane, the
                        // screen's entire height and width.
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

                        // Hide the navigation bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );

        Intent intent = getIntent();

        if (intent != null) {
            // With no intent or no "config" extra, mConfig stays null, and null is what both
            // fragments receive.
            mConfig = intent.getParcelableExtra("config");
        }

        mVideoRecordFragment.setConfig(mConfig);
        mPreviewFragment.setConfig(mConfig);
        showRecord();
    }

    public void showPreview() {

        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction transaction = fm.beginTransaction();

        // replace removes whatever fragment currently fills the container; both screens use the
        // same tag, so a lookup by tag finds whichever one is showing.
        transaction.replace(R.id.activity_video_record_frame_layout,
                mPreviewFragment, tag);
        transaction.commit();
    }

    public void showRecord() {
        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction transaction = fm.beginTransaction();

        transaction.replace(R.id.activity_video_record_frame_layout,
                mVideoRecordFragment, tag);
        transaction.commit();
    }

}
