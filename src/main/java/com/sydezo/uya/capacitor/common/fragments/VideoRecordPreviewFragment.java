/*
 * Shows the just-recorded file so the user can keep or discard it. When the SurfaceView's surface
 * appears, a MediaPlayer loops the file at the config's path onto it, and the view's height is
 * scaled from the screen width to the video's aspect; the player is released when the surface or
 * the view goes away. Retry deletes the file and asks the activity to show the recorder again,
 * while confirm returns the path under the "filePath" extra with RESULT_OK and finishes the
 * activity.
 */
package com.sydezo.uya.capacitor.common.fragments;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.sydezo.uya.capacitor.common.R;
import com.sydezo.uya.capacitor.common.VideoRecordActivity;
import com.sydezo.uya.capacitor.common.model.VideoRecordConfig;
import com.sydezo.uya.capacitor.common.utils.DeviceUtils;
import com.sydezo.uya.capacitor.common.utils.FileUtils;

import java.io.IOException;

public class VideoRecordPreviewFragment extends Fragment implements SurfaceHolder.Callback {
    private static final String tag = VideoRecordPreviewFragment.class.toString();

    private MediaPlayer mMediaPlayer;
    private SurfaceView mSurfaceView;
    private ImageButton mRecordRetryBtn;
    private ImageButton mRecordConfirmBtn;
    /**
     * Must be set before the surface is created, since playback, sizing and both buttons read the
     * file path and video size from it.
     */
    private VideoRecordConfig mConfig = null;

    public VideoRecordPreviewFragment() {}

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_record_preview, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSurfaceView = view.findViewById(R.id.video_play_sv);
        mSurfaceView.getHolder().addCallback(this);
        mRecordRetryBtn = view.findViewById(R.id.record_retry_btn);
        mRecordConfirmBtn = view.findViewById(R.id.record_confirm_btn);

        mRecordRetryBtn.setOnClickListener(v -> {
            // The rejected take is deleted before returning to the recording screen, which reuses
            // the same path.
            FileUtils.deleteFile(mConfig.getFilePath());
            ((VideoRecordActivity) getActivity()).showRecord();
        });

        mRecordConfirmBtn.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra("filePath", mConfig.getFilePath());
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A player still alive when the view goes away is stopped, reset and released;
        // surfaceDestroyed may already have cleared it.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // With no file at the path, no player is made and the view keeps its layout height.
        if (FileUtils.isFileExist(mConfig.getFilePath())) {//检查路径，文件是否存在
            mMediaPlayer = new MediaPlayer();
            try {
                mMediaPlayer.setDataSource(mConfig.getFilePath());
            } catch (IOException e) {
                // A data source that cannot be opened is turned into an unchecked exception, so
                // the surface callback fails rather than playing nothing.
                throw new RuntimeException(e);
            }
            mMediaPlayer.setLooping(true);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            Surface surface = holder.getSurface();
            mMediaPlayer.setSurface(surface);
            // Preparation runs in the background; the listener starts playback once the player is
            // ready.
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnPreparedListener(mp -> {
                mMediaPlayer.setDisplay(holder);
                mp.start();
            });
            Size size = DeviceUtils.getScreenSize(getContext());
            Log.d(tag, "size " + size.getWidth() + ", " + size.getHeight());

            // A 90 or 270 degree hint means the stored frame is rotated for display, so width and
            // height swap their roles in the ratio below.
            int tmpWidth = (mConfig.getOrientationHint() == 90 || mConfig.getOrientationHint() == 270) ? mConfig.getVideoWidth() : mConfig.getVideoHeight();
            int tmpHeight = (mConfig.getOrientationHint() == 90 || mConfig.getOrientationHint() == 270) ? mConfig.getVideoHeight() : mConfig.getVideoWidth();

            // Example: a 1280x720 video with hint 90 on a 1080 px wide screen gives 1280 * 1080 /
            // 720 = 1920; with hint 0 it gives 720 * 1080 / 1280 = 607, as integer division
            // truncates after multiplying.
            int newHeight = tmpWidth * size.getWidth()/tmpHeight;
            ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
            lp.height = newHeight;
            mSurfaceView.setLayoutParams(lp);
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // surfaceCreated makes a new player when the surface comes back (e.g. the app returns from
        // the background), so this one is released with its surface.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void setConfig(VideoRecordConfig config) {
        mConfig = config;
    }
}
