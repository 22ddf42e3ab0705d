/*
 * Runs the camera screen of a video recording flow: a WebRTC camera capturer feeds frames to an
 * on-screen renderer, and while recording, a MediaRecorder surface is added as a target of the
 * camera's repeating request. Switching camera or starting a recording tears the capturer down and
 * rebuilds it through startCameraPreview, while the EGL context, texture helper and renderer live
 * from the first preview until onDestroyView. The camera session is read out of the capturer by
 * reflection so the torch and the recorder target can be set on it. A countdown chronometer or a
 * second tap ends recording through stopRecord and asks the activity to show its preview.
 */
package com.sydezo.uya.capacitor.common.fragments;

import android.content.Context;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.sydezo.uya.capacitor.common.R;
import com.sydezo.uya.capacitor.common.VideoRecordActivity;
import com.sydezo.uya.capacitor.common.model.VideoRecordConfig;

import java.io.IOException;
import java.lang.reflect.Field;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.Camera2Session;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

public class VideoRecordFragment extends Fragment {
    private static final String tag = VideoRecordFragment.class.toString();

    private VideoRecordConfig mConfig = null;
    /**
     * Chooses which facing camera startCameraPreview opens; starts on the back camera and is
     * flipped by the switch button.
     */
    private boolean isBackCamera = true;
    /**
     * Torch state the user picked; it is applied again in onCapturerStarted after each capturer
     * restart, and forced off when moving to the front camera.
     */
    private boolean isFlashLightOpened = false;

    private CameraVideoCapturer mVideoCapturer = null;
    private EglBase mRootEglBase = null;
    private SurfaceTextureHelper mSurfaceTextureHelper = null;

    private SurfaceViewRenderer mSv;
    private TextView mRecordBtnText;
    private ImageView mRecordBtn;
    private ImageView mSwitchCameraBtn;
    private ImageView mFlashLightSwitchBtn;
    private Chronometer mChronometer;

    /**
     * True from a successful MediaRecorder start until stopRecord, so the record button acts as
     * stop and onCapturerStarted adds the recorder surface.
     */
    private boolean isRecroding = false;

    private MediaRecorder mMediaRecorder = null;
    /**
     * Cached session of the current capturer; stopCameraCapturer clears it because it belongs to
     * the disposed capturer, and getCameraSession fetches it again.
     */
    private Camera2Session mCameraSession;

    public VideoRecordFragment() {}

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_record, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSv = view.findViewById(R.id.video_record_sv);
        mSv.setKeepScreenOn(true);
        mSv.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        // Kept hidden until onCapturerStarted makes it visible, so no empty renderer shows while
        // the camera opens.
        mSv.setVisibility(View.INVISIBLE);
        mSv.setZOrderOnTop(true);
        mSv.setZOrderMediaOverlay(true);

        mFlashLightSwitchBtn = view.findViewById(R.id.flash_light_switch_btn);
        mChronometer = view.findViewById(R.id.video_record_chronometer);

        mSwitchCameraBtn = view.findViewById(R.id.switch_record_camera_btn);
        mRecordBtn = view.findViewById(R.id.record_start_btn);
        mRecordBtnText = view.findViewById(R.id.record_btn_text);


        // Idle state of the record button: the start label with the red icon, swapped to the stop
        // label and black icon once recording begins.
        mRecordBtnText.setText("开始录制");
        mRecordBtn.setImageResource(R.drawable.record_red);

        mSwitchCameraBtn.setOnClickListener(v -> {
            // Taps are blocked while the capturer is rebuilt; the delayed post below unlocks them
            // after 1000 ms.
            mSwitchCameraBtn.setClickable(false);
            isBackCamera  = !isBackCamera;
            // The front camera gets no torch, so a lit torch is turned off and its icon reset
            // before switching.
            if (!isBackCamera && isFlashLightOpened) {
                switchTorchMode(false);
                isFlashLightOpened = false;
                mFlashLightSwitchBtn.setImageResource(R.drawable.baseline_flashlight_off_24);
            }
            startCameraPreview();

            mSv.getHandler().postDelayed(() -> mSwitchCameraBtn.setClickable(true), 1000);
        });

        mFlashLightSwitchBtn.setOnClickListener(v -> {
            // Torch taps are ignored on the front camera, matching the switch handler that turns
            // the torch off there.
            if (!isBackCamera) {
                return;
            }
            isFlashLightOpened = !isFlashLightOpened;
            if (isFlashLightOpened) {
                mFlashLightSwitchBtn.setImageResource(R.drawable.baseline_flashlight_on_24);
            } else {
                mFlashLightSwitchBtn.setImageResource(R.drawable.baseline_flashlight_off_24);
            }
            switchTorchMode(isFlashLightOpened);
        });

        mRecordBtn.setOnClickListener(v -> {
            // A second tap stops the chronometer first, so its tick listener cannot call
            // stopRecord again for the same take.
            if (isRecroding) {
                mChronometer.stop();
                stopRecord();
                ((VideoRecordActivity) getActivity()).showPreview();
            } else {
                mRecordBtnText.setText("停止");
                mRecordBtn.setImageResource(R.drawable.stop_black);
                // Stopping is locked for 3000 ms after a start, so a take cannot be ended
                // immediately after it begins.
                mRecordBtn.setClickable(false);
                mSv.getHandler().postDelayed(() -> mRecordBtn.setClickable(true), 3000);

                // Countdown display exists only from API 24; the stop check in the tick listener
                // compares clock times directly, so it works on older versions too.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mChronometer.setCountDown(true);
                }
                mChronometer.setOnChronometerTickListener(chronometer -> {
                    // The base is a time in the future, so this difference turns non-negative only
                    // once the limit has passed.
                    if (SystemClock.elapsedRealtime() - chronometer.getBase() >= 0) {
                        Log.d(tag, "chronometer stop");
                        chronometer.stop();
                        stopRecord();
                        ((VideoRecordActivity) getActivity()).showPreview();
                    }
                });
                // Recording starts before the base is set, so the countdown is measured from the
                // moment the recorder has started.
                startRecord();
                // Example: a max duration of 10 s puts the base 10 * 1000 + 500 = 10500 ms ahead,
                // so the tick check ends the take about 10.5 s after start.
                mChronometer.setBase(SystemClock.elapsedRealtime() + (mConfig.getMaxDuration() * 1000L + 500L));
                mChronometer.start();
            }
        });
    }

    /**
     * Uses the Camera2 API where the device supports it, otherwise Camera1 with texture capture
     * turned off.
     */
    private static CameraEnumerator getCameraEnumerator(Context context) {
        return Camera2Enumerator.isSupported(context) ? new Camera2Enumerator(context) : new Camera1Enumerator(false);
    }

    /**
     * Returns the cached session at once; otherwise reads the capturer's private currentSession
     * field, which stays null until a session has opened.
     */
    private void getCameraSession(){
        if(mCameraSession != null) {
            return;
        }
        try {
            Class<?> clazzCameraCapturer = Class.forName("org.webrtc.CameraCapturer");
            Field fieldCurrentSession = clazzCameraCapturer.getDeclaredField("currentSession");
            fieldCurrentSession.setAccessible(true);
            mCameraSession = (Camera2Session) fieldCurrentSession.get(mVideoCapturer);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            // A camera1 capturer (no camera2 support) has no Camera2Session.
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start of the fragment opens a fresh capturer; startCameraPreview disposes any old
        // one first.
        startCameraPreview();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            // Ends any take still running when the view goes away; stopRecord returns at once when
            // there is none.
            stopRecord();
        } catch (RuntimeException e) {
            // A take that got no data cannot be stopped; the camera and renderer are freed all the same.
            e.printStackTrace();
        }
        stopCameraCapturer();

        // Renderer and texture helper are freed before the EGL base whose context they were
        // created with.
        if (mSv != null) {
            mSv.release();
            mSv = null;
        }
        if (mSurfaceTextureHelper != null) {
            mSurfaceTextureHelper.dispose();
            mSurfaceTextureHelper = null;
        }
        if (mRootEglBase != null) {
            mRootEglBase.release();
            mRootEglBase = null;
        }
    }

    private void startCameraPreview() {
        startCameraPreview(null);
    }

    private void startCameraPreview(Surface previewSurface) {

        // Any running capturer is stopped and disposed first, since a device can be opened by only
        // one capturer here.
        stopCameraCapturer();

        CameraEnumerator cameraEnumerator = getCameraEnumerator(getContext());
        // Takes the first device whose facing matches isBackCamera.
        for (String deviceName : cameraEnumerator.getDeviceNames()) {
            if (cameraEnumerator.isBackFacing(deviceName) && isBackCamera
                    || cameraEnumerator.isFrontFacing(deviceName) && !isBackCamera) {

                mVideoCapturer = cameraEnumerator.createCapturer(deviceName, null);
                break;
            }
        }

        // EGL base and texture helper are created once and reused across capturer restarts until
        // onDestroyView.
        if (mRootEglBase == null) {
            mRootEglBase = EglBase.create();
        }
        EglBase.Context eglContext = mRootEglBase.getEglBaseContext();

        // The renderer is initialised in the same step, so it is set up exactly once with the
        // shared EGL context.
        if (mSurfaceTextureHelper == null) {
            mSurfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglContext);
            mSv.init(eglContext, null);
        }

        // Only startRecord passes a surface; plain preview restarts leave the helper's record
        // surface as it was.
        if (previewSurface != null) {
            mSurfaceTextureHelper.setRecordSurface(previewSurface);
        }

        mVideoCapturer.initialize(mSurfaceTextureHelper, getContext(), new CapturerObserver() {
            @Override
            public void onCapturerStarted(boolean success) {
                // Runs 500 ms after start on the renderer's handler; startRecord sets isRecroding
                // only after this restart returns, so the check below relies on that delay.
                mSv.getHandler().postDelayed(() -> {
                    // The view may have been destroyed meanwhile.
                    if (mSv == null) {
                        return;
                    }
                    mSv.setVisibility(View.VISIBLE);
                    getCameraSession();

                    if (mCameraSession == null) {
                        Log.e(tag, "mCameraSession is null");
                        return;
                    }
                    CaptureRequest.Builder builder = null;
                    // While recording, the recorder surface is added as an extra target so camera
                    // frames reach the encoder.
                    if (isRecroding) {
                        builder = mCameraSession.getCaptureRequestBuilder();
                        builder.addTarget(mMediaRecorder.getSurface());
                    }
                    // Torch settings are reapplied because the rebuilt capturer starts with a
                    // fresh request.
                    if (isFlashLightOpened) {
                        builder = mCameraSession.getCaptureRequestBuilder();
                        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                        builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                    }

                    // 同步更新操作
                    if (builder != null) {
                        mCameraSession.setRepeatingRequest(builder);
                    }
                }, 500);
            }

            @Override
            public void onCapturerStopped() {
            }

            @Override
            public void onFrameCaptured(VideoFrame videoFrame) {
                // Every captured frame goes straight to the on-screen renderer.
                mSv.onFrame(videoFrame);
            }
        });
        // Frame size and rate come from the config, which must be set before onStart.
        mVideoCapturer.startCapture(mConfig.getVideoHeight(), mConfig.getVideoWidth(), mConfig.getFrameRate());
    }

    private void stopCameraCapturer() {
        if (mVideoCapturer != null) {
            Log.d(tag, "stop camera capturer");
            try {
                mVideoCapturer.stopCapture();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The session is cleared with the capturer so no later call works on a session of a
            // disposed capturer.
            mVideoCapturer.dispose();
            mVideoCapturer = null;
            mCameraSession = null;
        }
    }

    public void startRecord() {
        // The capturer must be free before it is reopened with the recorder's surface below.
        stopCameraCapturer();

        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setAudioSamplingRate(mConfig.getAudioSamplingRate());
        mMediaRecorder.setAudioSource(mConfig.getAudioSource());
        mMediaRecorder.setVideoSource(mConfig.getVideoSource());
        mMediaRecorder.setVideoEncodingBitRate(mConfig.getBitRate());
        mMediaRecorder.setOrientationHint(mConfig.getOrientationHint());
        // A size limit is applied only for positive values; zero or negative leaves the file size
        // unlimited.
        if (mConfig.getMaxFileSize() > 0) {
            mMediaRecorder.setMaxFileSize(mConfig.getMaxFileSize());
        }
        mMediaRecorder.setOutputFile(mConfig.getFilePath());
        // MediaRecorder needs the sources set before the output format, and size, frame rate and
        // encoders after it.
        mMediaRecorder.setOutputFormat(mConfig.getOutputFormat());
        mMediaRecorder.setVideoFrameRate(mConfig.getFrameRate());
        mMediaRecorder.setVideoSize(mConfig.getVideoWidth(), mConfig.getVideoHeight());
        mMediaRecorder.setAudioEncoder(mConfig.getAudioEncoder());
        mMediaRecorder.setVideoEncoder(mConfig.getVideoEncoder());

        try {
            mMediaRecorder.prepare();

            // getSurface is valid only after prepare, so the preview restarts with the recorder
            // surface between prepare and start.
            startCameraPreview(mMediaRecorder.getSurface());

            mMediaRecorder.start();
            isRecroding = true;
            // Camera switching stays locked for the whole take and is re-enabled in stopRecord.
            mSwitchCameraBtn.setClickable(false);

        } catch (IOException e) {
            e.printStackTrace();
            // Nothing records: the recorder is released (so the countdown's stopRecord has nothing to
            // stop) and the preview the restart above stopped is opened again.
            mMediaRecorder.release();
            mMediaRecorder = null;
            startCameraPreview();
        }
    }

    public void stopRecord() {
        // With no recorder this returns at once, so the countdown, the stop button and
        // onDestroyView can all call it without double stopping.
        if (mMediaRecorder == null) {
            return;
        }
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException runtimeException) {
            String error = runtimeException.getMessage() == null
                    ? "释放MediaRecorder异常"
                    : runtimeException.getMessage();
            Log.d("RecorderHelper", error);
            // The failure is rethrown, but the finally block still releases the recorder, clears
            // the recording state and re-enables camera switching.
            throw runtimeException;
        } finally {
            // Reset and release run even when stop throws, leaving no recorder and the recording
            // state cleared for the next take.
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            // Detaches the recorder surface from the texture helper, since that surface is
            // released with the recorder just above.
            mSurfaceTextureHelper.setRecordSurface(null);
            isRecroding = false;
            mSwitchCameraBtn.setClickable(true);
        }
    }

    private void switchTorchMode(boolean open) {
        // Without a session yet (the camera still opening) onCapturerStarted applies the torch state.
        // FLASH_MODE takes effect only while AE mode is ON or OFF, so AE is set to ON in both branches.
        if (mCameraSession == null) {
            return;
        }
        CaptureRequest.Builder builder = mCameraSession.getCaptureRequestBuilder();
        if (open) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        } else {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        }
        mCameraSession.setRepeatingRequest(builder);
    }

    /**
     * Must be called before the view starts, because onStart reads frame size and rate from the
     * config.
     */
    public void setConfig(VideoRecordConfig config) {
        mConfig = config;
    }

}
