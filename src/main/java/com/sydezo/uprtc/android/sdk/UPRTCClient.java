/*
 * Joins a room through a native RTC client, publishes local camera, microphone and screen tracks,
 * and turns native room events into calls on the app's UPRTCClientHandler. The static init() must
 * run first: it starts native logging and the SDK, creates the shared EGL base, and queues
 * creation of the process-wide PeerConnectionFactory on a single-thread executor; clean() later
 * queues the factory's disposal on that same executor. Each instance creates its native client and
 * listener handles in field initializers, and dispose() releases them. Most native callbacks are
 * re-posted to a Handler bound to the Looper of the constructing thread. Local tracks live in
 * mCameraTrack and mMicTrack under mLock, and remote tracks live in peerTrackMap keyed by track
 * id.
 */
package com.sydezo.uprtc.android.sdk;

import android.app.Activity;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;

import com.sydezo.uprtc.android.sdk.core.UVideoProcessor;
import com.sydezo.uprtc.android.sdk.model.UCameraInfo;
import com.sydezo.uprtc.android.sdk.model.UPeerTrackScore;
import com.sydezo.uprtc.android.sdk.model.URtpEncodingParameters;
import com.sydezo.uprtc.android.sdk.model.USimulcastScore;
import com.sydezo.uprtc.android.sdk.service.UShareScreenService;
import com.sydezo.uprtc.android.sdk.utils.ULog;
import com.sydezo.uprtc.android.sdk.utils.UStringUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RLogUtils;
import org.webrtc.RTCUtils;
import org.webrtc.RtpParameters;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoProcessor;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * UPRTC SDK
 */
public class UPRTCClient implements UPRTCClientListener {
    /**
     * Log tag; Class.toString() yields "class " followed by the fully qualified class name.
     */
    private final static String tag = UPRTCClient.class.toString();

    /**
     * Request code of the screen capture permission
     */
    static final int CAPTURE_PERMISSION_REQUEST_CODE = 1497095863;
    private static long mNativePeerConnectionFactory = 0;
    /**
     * Shared EGL base created by init(). Its context feeds the encoder and decoder factories, each
     * capture SurfaceTextureHelper and each preview; clean() releases it after the factory.
     */
    public static EglBase mRootEglBase = null;
    /**
     * Single thread that creates the factory and later disposes it, so disposal can never run
     * before creation has finished.
     */
    private static ExecutorService mExecutor = null;
    /**
     * Assigned on the executor thread, so it can still be null just after init() returns; camera
     * and mic creation dereference it and need initialization to have completed.
     */
    private static PeerConnectionFactory mFactory = null;
    /**
     * Created during factory setup and attached to the audio device module; listening to the local
     * microphone volume goes through this one shared instance.
     */
    private static USamplesReadyCallback uSamplesReadyCallback = null;
    /**
     * Serialises opening and closing of the camera and mic, pause and resume, and insertion of
     * remote tracks.
     */
    private final Object mLock = new Object();
    /**
     * The app's event receiver; it may be null, and each dispatch checks for that when it runs.
     */
    private UPRTCClientHandler mHandler = null;
    /**
     * The capturer, its texture helper and its video source come from the latest createCameraTrack
     * call, and stopCameraCapturer releases all three together.
     */
    private VideoCapturer mVideoCapturer = null;
    private VideoSource mVideoSource = null;
    private SurfaceTextureHelper mSurfaceTextureHelper = null;
    /**
     * The published local tracks; null means not open, and openCamera and openMic refuse to run
     * while the matching field is set.
     */
    private UPRTCPeerTrack mCameraTrack = null;
    private UPRTCPeerTrack mMicTrack = null;
    /**
     * createCameraTrack wraps this in a new UVideoProcessor each time, so a change only reaches
     * cameras created afterwards.
     */
    private UCameraCapturerProcessor cameraCapturerProcessor = null;
    /**
     * Set once the screen-share service binds. A non-null value is what isSharingScreen reports,
     * and it blocks a second share from starting.
     */
    private UShareScreenService.ShareScreenBinder mShareScreenBinder = null;
    /**
     * The Activity that requested capture permission; stopShareScreen unbinds the service through
     * it.
     */
    private Activity mShareScreenBinderActivity = null;
    /**
     * Used after opening the mic to route audio to Bluetooth SCO.
     */
    private AudioManager mAudioManager = null;

    /**
     * The binding callbacks are the only place that sets the binder from the service. The share
     * Timer polls for it from its own thread.
     */
    private ServiceConnection shareScreenConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service's binder is cast to its concrete type so the service can be reached
            // through getRecordService().
            mShareScreenBinder = (UShareScreenService.ShareScreenBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the binder on an unexpected disconnect makes isSharingScreen report false
            // again.
            mShareScreenBinder = null;
        }
    };

    /**
     * Registers this object with the native client as its event listener. The returned handle must
     * be passed back to nativeDispose.
     */
    private native static long nativeSetListener(long nativeClient, UPRTCClientListener listener);

    private native static long nativeNewURtcClient();

    /**
     * Returns a native sink handle, which the caller stores on the track so
     * nativeRemoveAudioTrackDBListener can detach it.
     */
    private native static long nativeAddAudioTrackDBListener(long nativeTrack, boolean source, int interval, AudioTrackDBCallback cb);

    private native static void nativeRemoveAudioTrackDBListener(long nativeTrack, long nativeSink, boolean source);

    private native static void nativeSetMaxBitrate(long nativeClient, int maxBitrate);

    private native static void nativePauseTrack(long nativeClient, String trackId);

    private native static void nativeResumeTrack(long nativeClient, String trackId);

    /**
     * closeCamera and closeMic pass their isNotify flag as the third argument.
     */
    private native static void nativeCloseTrack(long nativeClient, String trackId, boolean sync);

    private native static void nativeInit(String packageName, String appId, String appKey);

    private native static void nativeObservedTrackScore(long nativeClient, String trackId, boolean observed);

    private native static void nativeSetPlayPreferredLayers(long nativeClient, int spatialLayer, int temporalLayer, String trackId);

    private native static void nativeSetPeerConnectionFactory(long ptr);

    private native static long nativeCreatePeerConnectionFactory(long context);

    private native static void nativeClean();

    private native static void nativeJoinRoom(long nativeClient, String serverUrl, String roomId, String userId);

    private native static void nativeExitRoom(long nativeClient);

    private native static boolean nativeCanProduce(long nativeClient);

    private native static void nativeCloseRoom(long nativeClient);

    private native static boolean nativeIsJoined(long nativeClient);

    private native static void nativeDispose(long nativeClient, long nativeListener);

    /**
     * Returns the new track id; a null or empty result means sending failed.
     */
    private native static String nativeSendTrack(long nativeClient, long track, String parameters, RtpParameters.Encoding[] simulcast, String streamId, String codec);

    private native static boolean nativeSwitchTrack(long nativeClient, String tid, long track);

    private native static String[] nativeGetCodecCapability(long nativeClient);

    public native static String nativeGetMaxPreferredLayers(long nativeClient, String tid);

    private native static void nativeSetAudioTransportInterceptor(long nativeClient);

    private native static void nativeLogEnable(boolean enable);

    private native static boolean nativeIsTrackClosed(long nativeClient, String tid);

    private native static String nativeGetTrackScore(long nativeClient, String trackId);

    private native static void nativeSendMessage(long nativeClient, String message);
    /**
     * native client and listener handles
     */
    private long mNativeClient = nativeNewURtcClient();
    /**
     * Field initializers run in textual order, so the client created on the line above exists when
     * this object registers as its listener. dispose() hands both handles back and zeroes them.
     */
    private long mNativeClientListener = nativeSetListener(mNativeClient, this);

    private String mUserId;

    /**
     * ui handler
     */
    private Handler mUiHandler = new Handler();

    /**
     * PeerTrack map
     */
    private final Map<String, UPRTCPeerTrack> peerTrackMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Constructor
     */
    public UPRTCClient(Context context) {
        // Only fetches the AudioManager; the native handles were already created by the field
        // initializers.
        mAudioManager = (AudioManager) (context.getSystemService(Context.AUDIO_SERVICE));
    }


    /**
     * Get SDK camera devices
     *
     * @param context any Context
     * @return The camera device list
     */
    public static List<UCameraInfo> cameraDevices(Context context) {
        // Uses the same Camera2 or Camera1 choice as capture, so the names listed here match the
        // names createCameraTrack looks up.
        CameraEnumerator cameraEnumerator = getCameraEnumerator(context);
        String[] deviceNames = cameraEnumerator.getDeviceNames();
        List<UCameraInfo> cameraInfoList = new ArrayList<>(deviceNames.length);
        for (String deviceName : deviceNames) {
            try {

                cameraInfoList.add(
                        new UCameraInfo(
                                Base64.encodeToString(deviceName.getBytes(), Base64.DEFAULT),
                                deviceName,
                                cameraEnumerator.getSupportedFormats(deviceName),
                                cameraEnumerator.isFrontFacing(deviceName)
                        )
                );
            } catch (Exception e) {
                // A camera whose formats or facing cannot be read is skipped, so the list can be
                // shorter than deviceNames.
                e.printStackTrace();
            }
        }
        return cameraInfoList;
    }


    /**
     * check headset and bluetooth
     */
    private boolean checkBluetoothOn() {
        // Returns true when either the HEADSET or the A2DP profile is connected. For example, a
        // connected A2DP speaker with no headset still gives true.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no adapter.
        if (bluetoothAdapter == null) {
            // With no adapter, Bluetooth routing is never attempted.
            return false;
        }
        int headset = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        if (headset == BluetoothProfile.STATE_CONNECTED) {
            return true;
        } else {
            int a2dp = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
            if (a2dp != BluetoothProfile.STATE_CONNECTED) {
                return false;
            }
        }
        return true;
    }


    /**
     * clean
     */
    public static void clean() {
        // Returns while no factory exists, including when the queued initialization has not yet
        // run, and then queues nothing.
        if (mFactory == null) {
            return;
        }

        // Disposal is queued on the same single thread that created the factory, so it runs after
        // initialization. The executor is shut down from inside its own last task. The EGL base
        // the factory's codecs use is released there too, after the factory.
        EglBase rootEglBase = mRootEglBase;
        // The EGL base was read into a local before queuing, and this task releases that instance.
        mExecutor.execute(() -> {
            if (mFactory != null) {
                mFactory.dispose();

                mFactory = null;
            }

            // release egl
            if (rootEglBase != null) {
                rootEglBase.release();
            }

            if (mExecutor != null) {
                mExecutor.shutdown();
            }
            // Native cleanup runs last, after the factory it was given has been disposed.
            nativeClean();
        });
    }

    /**
     * Camera capture processing
     *
     * @param context:any Context
     * @param info:    camera info
     * @return UCameraPreview
     */
    private UCameraPreview createCameraTrack(Context context, UCameraInfo info) {
        CameraEnumerator cameraEnumerator = getCameraEnumerator(context);
        String[] deviceNames = cameraEnumerator.getDeviceNames();
        // Any earlier capturer, helper and source are released first, so at most one camera
        // capture exists. A preview requested while a camera track is published therefore stops
        // that track's capture.
        stopCameraCapturer();
        for (String deviceName : deviceNames) {
            // Matches by exact device name. If nothing matches, mVideoCapturer stays null, and the
            // isScreencast call below throws NullPointerException.
            if (deviceName.equals(info.getDeviceName())) {
                // create video capturer
                mVideoCapturer = cameraEnumerator.createCapturer(info.getDeviceName(), null);
                break;
            }
        }

        // The capture texture lives in the shared EGL context, so renderers using the same context
        // can draw these frames.
        EglBase.Context eglBaseContext = mRootEglBase.getEglBaseContext();
        mSurfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBaseContext);

        /// create video source
        mVideoSource = mFactory.createVideoSource(mVideoCapturer.isScreencast(), true);

        // set video processor
        VideoProcessor processor = new UVideoProcessor(this.cameraCapturerProcessor);
        // The processor is installed before the capturer is initialised, so the first frame
        // already passes through it.
        mVideoSource.setVideoProcessor(processor);

        // Frames flow from the capturer through the source's observer, and from there into the
        // processor and the track.
        mVideoCapturer.initialize(
                mSurfaceTextureHelper,
                context,
                mVideoSource.getCapturerObserver()
        );
        // create video track
        VideoTrack videoTrack = mFactory.createVideoTrack(info.getDeviceName(), mVideoSource);
        // Caps capture at 30 fps. For example, a format maximum of 60 gives 30, and 15 stays 15.
        int maxFrameRate = Math.min(30, info.getTargetFormat().framerate.max);
        // start capture video
        mVideoCapturer.startCapture(
                info.getTargetFormat().width,
                info.getTargetFormat().height,
                maxFrameRate
        );


        // The preview carries the track and EGL context; openCamera(Context, UCameraPreview, …)
        // can later publish that track without capturing again.
        UCameraPreview cameraPreview = new UCameraPreview(info);
        cameraPreview.setVideoTrack(videoTrack);
        cameraPreview.setEglBaseContext(eglBaseContext);
        return cameraPreview;
    }

    /**
     * Microphone capture processing
     *
     * @return AudioTrack
     */
    private AudioTrack createMicTrack() {
        // Delegates with null, which becomes an empty constraint set.
        return createMicTrack(null);
    }

    /**
     * constraints
     *
     * @param constraints MediaConstraints
     * @return AudioTrack
     */
    private AudioTrack createMicTrack(MediaConstraints constraints) {
        if (constraints == null) {
            // Null constraints become an empty set, leaving the source at WebRTC defaults.
            constraints = new MediaConstraints();
        }
        AudioSource audioSource = mFactory.createAudioSource(constraints);
        // A random UUID becomes the track id, and openMic later uses that id as the device id.
        AudioTrack audioTrack = mFactory.createAudioTrack(UUID.randomUUID().toString(), audioSource);
        audioTrack.setEnabled(true);
        // Local track volume is set to 0.9.
        audioTrack.setVolume(0.9);
        return audioTrack;
    }


    /**
     * @param context any Context
     * @return CameraEnumerator
     */
    private static CameraEnumerator getCameraEnumerator(Context context) {
        // Camera2 is used where the device supports it.
        if (Camera2Enumerator.isSupported(context)) {
            return new Camera2Enumerator(context);
        } else {
            // false asks Camera1 to deliver frames in byte buffers rather than as textures.
            return new Camera1Enumerator(false);
        }
    }


    /**
     * Initialize
     *
     * @param context Your application context
     * @param appId   Access Certificate
     * @param appKey  Access Certificate
     */
    public static void init(Context context, String appId, String appKey) {
        // The order matters: the queued factory task reads mRootEglBase, so the EGL base must
        // exist before initPeerConnectionFactory queues it.
        RLogUtils.init();
        // init SDK
        nativeInit(context.getPackageName(), appId, appKey);
        // egl
        mRootEglBase = EglBase.create();
        // peer connection
        initPeerConnectionFactory(context);
    }

    /**
     * Initialize peer connection
     *
     * @param context Your application context
     */
    private static void initPeerConnectionFactory(Context context) {
        // peer connection factory
        if (mFactory != null) {
            // Once a factory exists, later calls queue nothing.
            return;
        }
        // Each factory build gets a new single-thread executor, which clean() shuts down from its
        // last task.
        mExecutor = Executors.newSingleThreadExecutor();
        mExecutor.execute(() -> {
            PeerConnectionFactory.InitializationOptions initializationOptions = PeerConnectionFactory.InitializationOptions.builder(context)
                    .setFieldTrials(null)
                    .setEnableInternalTracer(false)
                    .createInitializationOptions();
            // WebRTC has to be initialised before any factory is built.
            PeerConnectionFactory.initialize(initializationOptions);

            // Attaching the shared callback to the audio device module routes recorded microphone
            // samples into it for volume reporting.
            uSamplesReadyCallback = new USamplesReadyCallback();
            AudioDeviceModule audioDeviceModule = JavaAudioDeviceModule.builder(context)
                    .setSamplesReadyCallback(uSamplesReadyCallback)
                    .createAudioDeviceModule();

            // videoEncoderFactory
            final VideoEncoderFactory videoEncoderFactory;
            // The two true flags turn on the Intel VP8 encoder and the H.264 high profile, and
            // both factories encode and decode on the shared EGL context.
            videoEncoderFactory = new DefaultVideoEncoderFactory(mRootEglBase.getEglBaseContext(), true, true);
            final VideoDecoderFactory videoDecoderFactory = new DefaultVideoDecoderFactory(mRootEglBase.getEglBaseContext());

            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            mFactory = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .setAudioDeviceModule(audioDeviceModule)
                    .setVideoEncoderFactory(videoEncoderFactory)
                    .setVideoDecoderFactory(videoDecoderFactory)
                    .createPeerConnectionFactory();
            // Hands the native factory pointer to the native SDK, so its send and receive paths
            // use this factory.
            nativeSetPeerConnectionFactory(mFactory.getNativePeerConnectionFactory());
            // The factory holds its own reference to the module, so this reference is released
            // once the build is done.
            audioDeviceModule.release();
        });
    }


    /**
     * SDK log
     *
     * @param isLog isLog
     */
    public static void logEnable(boolean isLog) {
        // The native and Java log switches are always set together.
        nativeLogEnable(isLog);
        ULog.isLog = isLog;
    }


    private static long getNativePeerConnectionFactory() {
        return mNativePeerConnectionFactory;
    }

    /**
     * Returns null until the queued initialization has run, and again after clean().
     */
    public static PeerConnectionFactory getPeerConnectionFactory() {
        return mFactory;
    }

    /**
     * PC check
     */
    private boolean produceCheck() {
        // Both checks ask the native client: the peer must be in the room and allowed to produce.
        // Each failure is logged and reported as false.
        if (!isJoined()) {
            ULog.e(tag, "Not join the room");
            return false;
        }

        if (!mediaEnable()) {
            ULog.e(tag, "Can not produce media track");
            return false;
        }

        return true;
    }

    /**
     * Stop and release the camera capturer, its texture helper and its video source.
     */
    private void stopCameraCapturer() {
        // Order: capture stops before the helper and source are disposed, because the capturer
        // writes into both. Each step checks for null, so calling this twice is harmless.
        if (mVideoCapturer != null) {
            ULog.d(tag, "stop camera capturer");
            try {
                mVideoCapturer.stopCapture();
            } catch (InterruptedException e) {
                // An interrupted stop is only logged, and disposal continues.
                e.printStackTrace();
            }
            mVideoCapturer.dispose();
            mVideoCapturer = null;
        }

        if (mSurfaceTextureHelper != null) {
            mSurfaceTextureHelper.dispose();
            mSurfaceTextureHelper = null;
        }

        if (mVideoSource != null) {
            ULog.d(tag, "stop camera source");
            mVideoSource.dispose();
            mVideoSource = null;
        }
    }

    /**
     * Monitor audio volume
     *
     * @param track    PC track
     * @param interval Call back time interval ms
     * @param cb       callback
     */
    public void addAudioTrackDBListener(UPRTCPeerTrack track, int interval, AudioTrackDBCallback cb) {
        /// my audio track
        if (track.isMe()) {
            // For the own microphone, the value 1 marks that a listener is set, and the volume
            // comes from the Java samples callback. There is a single shared callback, so a second
            // local listener replaces the first, and interval 0 turns reporting off.
            track.nativeUAudioTrackSink = 1;
            UPRTCClient.uSamplesReadyCallback.setInterval(interval);
            UPRTCClient.uSamplesReadyCallback.setMyAudioTrackDBCallback(cb);


        } else {
            // For remote tracks, the native sink handle is stored so removeAudioTrackDBListener
            // can detach exactly this sink; false selects the non-source side.
            track.nativeUAudioTrackSink = nativeAddAudioTrackDBListener(
                    track.getNativeMediaStreamTrack(),
                    false,
                    interval,
                    cb
            );


        }
    }

    /**
     * Open the camera for Preview
     *
     * @param context Any Context
     * @param info    Camera Info
     * @return UCameraPreview
     */
    public UCameraPreview cameraPreview(Context context, UCameraInfo info) {
        // Holds mLock because createCameraTrack replaces the shared capturer fields.
        synchronized (mLock) {
            if (info.getTargetFormat() == null) {
                ULog.e(tag, "The camera target format is not assigned");
                // Without a target format there is no size or frame rate to capture at, so no
                // preview is made.
                return null;
            }
            return createCameraTrack(context, info);
        }
    }

    /**
     * Turn off the camera
     */
    public void closeCamera() {
        // The public overloads notify the room (true); exitRoom and onRoomExited pass false.
        closeCamera(true);
    }

    /**
     * Turn off the microphone
     */
    public void closeMic() {
        closeMic(true);
    }

    /**
     * create PeerTrack
     *
     * @param context   context
     * @param track     VideoTrack
     * @param eglCtx    egl
     * @param mimeType  mimeType
     * @param streamId  streamId
     * @param encodings encodings
     * @param width     frame width
     * @param height    frame height
     * @param deviceName device name
     * @param deviceType device type
     * @param deviceId  device id
     * @return UPRTCPeerTrack
     */
    public UPRTCPeerTrack createPeerVideoTrack(
            Context context, VideoTrack track, EglBase.Context eglCtx, String mimeType, String streamId,
            List<URtpEncodingParameters> encodings, int width, int height, String deviceName, String deviceType, String deviceId) throws Exception {

        // Resolves mimeType to a full codec JSON string from getCodecCapability. Null picks the
        // first entry whose mimeType is video/vp8, ignoring case. A value not starting with "{" is
        // treated as a suffix of the lowercased capability mimeType, so "h264" matches
        // "video/H264". A value starting with "{" is passed on as given. If nothing matches, the
        // value stays as passed.
        long nativeTrack = RTCUtils.getNativeMediaStreamTrack(track);
        try {
            if (mimeType == null) {
                String[] vCodecs = this.getCodecCapability();
                for (String vCodec : vCodecs) {
                    JSONObject vCodecObject = new JSONObject(vCodec);
                    if (vCodecObject.has("mimeType") && "video/vp8".equals(vCodecObject.getString("mimeType").toLowerCase())) {
                        mimeType = vCodec;
                        break;
                    }
                }
            } else if (!mimeType.startsWith("{")) {
                String[] vCodecs = this.getCodecCapability();
                for (String vCodec : vCodecs) {
                    JSONObject vCodecObject = new JSONObject(vCodec);
                    if (vCodecObject.has("mimeType") && vCodecObject.getString("mimeType").toLowerCase().endsWith(mimeType)) {
                        mimeType = vCodec;
                        break;
                    }
                }
            } else {
                JSONObject codecJson = new JSONObject(mimeType);
                if (codecJson.has("mimeType")) {
                    codecJson.getString("mimeType").toLowerCase();
                }
            }
        } catch (JSONException e) {
            // On a malformed capability string, mimeType keeps whatever value it had when parsing
            // stopped.
            e.printStackTrace();
        }

        // Stays null when no encodings are given, and null is what goes to native in that case.
        RtpParameters.Encoding[] simulcast = null;

        if (encodings != null && !encodings.isEmpty()) {
            simulcast = new RtpParameters.Encoding[encodings.size()];
            int index = 0;
            for (URtpEncodingParameters encodingItem : encodings) {
                // The constructor takes the rid (null), the active flag and the downscale factor;
                // the remaining limits are copied field by field below.
                RtpParameters.Encoding encoding = new RtpParameters.Encoding(null, encodingItem.isActive(), encodingItem.getScaleResolutionDownBy());
                encoding.maxFramerate = encodingItem.getMaxFramerate();
                encoding.maxBitrateBps = encodingItem.getMaxBitrateBps();
                encoding.minBitrateBps = encodingItem.getMinBitrateBps();
                encoding.numTemporalLayers = encodingItem.getNumTemporalLayers();
                encoding.active = encodingItem.isActive();
                simulcast[index] = encoding;
                index++;
            }
        }


        // Track description sent to native: dn is the device name, dt the device type, w and h the
        // size, kind the media kind, peerId the id passed to joinRoom, and r the rotation.
        JSONObject openJson = new JSONObject();

        try {
            openJson.put("dn", deviceName);
            openJson.put("dt", deviceType);
            openJson.put("w", width);
            openJson.put("h", height);
            openJson.put("kind", track.kind());
            openJson.put("peerId", mUserId);
            // A portrait device publishing a camera gets r=90. Landscape, or device type
            // "desktop", gets 0.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && !"desktop".equals(deviceType)) {
                openJson.put("r", 90);
            } else {
                openJson.put("r", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The native call returns the new track id. An empty or null id becomes an exception that
        // names the device, which the openCamera overloads catch.
        String tid = nativeSendTrack(this.mNativeClient, nativeTrack, openJson.toString(), simulcast, streamId, mimeType);
        if (tid == null || tid.isEmpty()) {
            throw new Exception("send " + deviceName + " track fail");
        }

        // The local model is filled from the same JSON that was sent, so its size, rotation and
        // device type match what the room received.
        PeerTrackModel peerTrackModel = new PeerTrackModel(track, tid, this);
        peerTrackModel.fromJson(openJson.toString());
        peerTrackModel.setMe(true);
        peerTrackModel.setDeviceId(deviceId);
        UPRTCPeerTrack peerTrack = new UPRTCPeerTrack(peerTrackModel);
        peerTrack.setEglBaseContext(eglCtx);
        return peerTrack;
    }

    /**
     * Release PC
     */
    public void dispose() {
        // The zero check makes dispose safe to call twice, including from finalize.
        if (this.mNativeClient != 0L) {
            nativeDispose(this.mNativeClient, this.mNativeClientListener);
            this.mNativeClient = 0L;
            this.mNativeClientListener = 0L;
        }
    }

    /**
     * Unpublish the stream and exit the room
     */
    public void exitRoom() {
        // Local tracks are closed without notifying the room, because the exit itself tells the
        // peers.
        if (mediaEnable()) {
            closeCamera(false);
            closeMic(false);
            stopShareScreen(false);
        }
        nativeExitRoom(this.mNativeClient);

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Releases the native handles of a client collected without dispose().
        dispose();
    }

    /**
     * codecs
     *
     * @return String[]
     */
    public String[] getCodecCapability() {
        // Each entry is a JSON string; callers read its mimeType and kind fields.
        String[] vCodecs = nativeGetCodecCapability(this.mNativeClient);
        ULog.d(tag, vCodecs.toString());
        return vCodecs;
    }

    /**
     * Join the room
     *
     * @param serverUrl server url
     * @param roomId    room id
     * @param userId    user id
     */
    public void joinRoom(String serverUrl, String roomId, String userId) {
        // Stored first, because every track published later puts it into its peerId field.
        this.mUserId = userId;
        nativeJoinRoom(this.mNativeClient, serverUrl, roomId, userId);
    }

    /**
     * callback
     *
     * @param data json data
     */
    @Override
    public void onTrackScoreChange(String data) {
        // Runs on the calling thread and is not posted to mUiHandler. A "scores" array marks a
        // local track, whose overall score is the first layer's. A "score" object marks a remote
        // track: producerScore becomes the remote score, and the producerScores integers become
        // layers indexed in order. For example, {"score":{"score":9,"producerScores":[10,7]}}
        // gives score 9 with layer 0 at 10 and layer 1 at 7.
        try {
            JSONObject json = new JSONObject(data);
            UPeerTrackScore peerTrackScore = new UPeerTrackScore();

            if (json.has("trackId")) {
                peerTrackScore.setTrackId(json.getString("trackId"));
            }

            if (json.has("dt")) {
                peerTrackScore.setDeviceType(json.getString("dt"));
            }
            boolean isLocal = false;
            if (json.has("scores")) {
                isLocal = true;
                JSONArray scores = json.getJSONArray("scores");
                List<USimulcastScore> simulcastScores = new ArrayList<>(scores.length());
                for (int index = 0; index < scores.length(); index++) {
                    JSONObject scoreJson = scores.getJSONObject(index);
                    simulcastScores.add(new USimulcastScore(scoreJson));
                }
                peerTrackScore.setScores(simulcastScores);
                if (simulcastScores.size() > 0) {
                    peerTrackScore.setScore(simulcastScores.get(0).getScore());
                }
            } else if (json.has("score")) {
                JSONObject score = json.getJSONObject("score");
                if (score.has("producerScore")) {
                    peerTrackScore.setRemoteScore(score.getInt("producerScore"));
                }
                if (score.has("score")) {
                    peerTrackScore.setScore(score.getInt("score"));
                }
                if (score.has("producerScores")) {
                    JSONArray scores = score.getJSONArray("producerScores");
                    List<USimulcastScore> simulcastScores = new ArrayList<>(scores.length());
                    for (int index = 0; index < scores.length(); index++) {
                        int layerScore = scores.getInt(index);
                        USimulcastScore simulcastScore = new USimulcastScore();
                        simulcastScore.setScore(layerScore);
                        simulcastScore.setIndex(index);
                        simulcastScores.add(simulcastScore);
                    }
                    peerTrackScore.setScores(simulcastScores);
                }
            }


            // Local tracks are found by device type, camera or mic, and remote ones by id. An
            // unknown type or id still reaches the handler, with a null track.
            if (this.mHandler != null) {
                UPRTCPeerTrack track = null;
                if (isLocal) {
                    if ("camera".equals(peerTrackScore.getDeviceType())) {
                        track = this.mCameraTrack;
                    } else if ("mic".equals(peerTrackScore.getDeviceType())) {
                        track = this.mMicTrack;
                    }
                } else {
                    track = peerTrackMap.get(peerTrackScore.getTrackId());
                }
                this.mHandler.onTrackScoreChange(track, peerTrackScore);
            }
        } catch (JSONException e) {
            // Malformed data is only logged, and the handler is not called.
            e.printStackTrace();
        }
    }

    /**
     * Open the camera
     *
     * @param context:any Context
     * @param info:    cameral info
     */
    public UPRTCPeerTrack openCamera(Context context, UCameraInfo info, String mimeType, String streamId, List<URtpEncodingParameters> encodings) {

        synchronized (mLock) {
            // The order of checks is room state first, then an already-open camera, then the
            // target format; nothing is captured until all three pass.
            if (!produceCheck()) {
                return null;
            }

            if (mCameraTrack != null) {
                ULog.e(tag, "The camera has opened!");
                return null;
            }

            if (info.getTargetFormat() == null) {
                ULog.e(tag, "The camera target format is not assigned");
                return null;
            }

            // 创建 camera track
            UCameraPreview cameraPreview = createCameraTrack(context, info);

            VideoTrack track = cameraPreview.getVideoTrack();
            EglBase.Context eglCtx = cameraPreview.getEglBaseContext();
            try {
                // The device name is the model string plus "_camera", and the device type "camera"
                // keeps r at 90 in portrait.
                mCameraTrack = createPeerVideoTrack(
                        context,
                        track,
                        eglCtx,
                        mimeType,
                        streamId,
                        encodings,
                        info.getTargetFormat().width,
                        info.getTargetFormat().height,
                        UStringUtil.deviceName() + "_camera",
                        "camera",
                        info.getDeviceId()
                );
                return mCameraTrack;
            } catch (Exception e) {
                // On a send failure the capturer, its helper and source are released and the track
                // disposed, and mCameraTrack stays null, so the camera can be opened again later.
                e.printStackTrace();
                stopCameraCapturer();
                track.dispose();
                ULog.e(tag, "send camera track fail");
                return null;
            }
        }

    }

    /**
     * Open microphone
     *
     * @param audioConstraints Audio Config Filter
     */
    public UPRTCPeerTrack openMic(UAudioConstraints audioConstraints, String mimeType, String streamId) {

        synchronized (mLock) {
            // Same gate as openCamera; each failure returns null without creating any audio
            // source.
            if (!produceCheck()) {
                return null;
            }

            if (mMicTrack != null) {
                ULog.e(tag, "The mic has opened!");
                return null;
            }

            if (audioConstraints == null) {
                // Null constraints become default UAudioConstraints.
                audioConstraints = new UAudioConstraints();
            }
            AudioTrack audioTrack = createMicTrack(audioConstraints.getMediaConstraints());
            long nativeTrack = RTCUtils.getNativeMediaStreamTrack(audioTrack);

            // The mic JSON has no size or rotation, only name, type, kind and peerId.
            JSONObject openJson = new JSONObject();
            try {
                openJson.put("dn", UStringUtil.deviceName());
                openJson.put("dt", "mic");
                openJson.put("kind", audioTrack.kind());
                openJson.put("peerId", mUserId);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // Null picks the first capability whose kind is "audio". Unlike video, a non-null
            // value is passed on unchanged, with no suffix lookup.
            if (mimeType == null) {
                String[] vCodecs = this.getCodecCapability();
                for (String vCodec : vCodecs) {
                    try {
                        JSONObject vCodecObject = new JSONObject(vCodec);
                        if (vCodecObject.has("kind")) {
                            if (vCodecObject.get("kind").equals("audio")) {
                                mimeType = vCodec;
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Audio is sent without simulcast encodings.
            String tid = nativeSendTrack(this.mNativeClient, nativeTrack, openJson.toString(), null, streamId, mimeType);


            if (tid == null || tid.isEmpty()) {
                ULog.e(tag, "send mic track fail");
                // On failure the audio track is disposed, and mMicTrack stays null so the mic can
                // be opened again.
                audioTrack.dispose();
                return null;
            }
            PeerTrackModel peerTrackModel = new PeerTrackModel(audioTrack, tid, this);
            peerTrackModel.setMe(true);
            // The device id is the random UUID chosen in createMicTrack.
            peerTrackModel.setDeviceId(audioTrack.id());
            peerTrackModel.fromJson(openJson.toString());
            mMicTrack = new UPRTCPeerTrack(peerTrackModel);

            // If a Bluetooth headset or A2DP device is connected, SCO is turned on 1000 ms later
            // on mUiHandler.
            if (checkBluetoothOn()) {
                mUiHandler.postDelayed(() -> {
                    mAudioManager.setBluetoothScoOn(true);
                    mAudioManager.startBluetoothSco();
                }, 1000);
            }
            return mMicTrack;
        }


    }

    /**
     * pause
     *
     * @param tid String
     */
    void pauseTrack(String tid) {
        // Holds mLock so a pause cannot interleave with opening or closing a track.
        synchronized (mLock) {
            nativePauseTrack(mNativeClient, tid);
        }
    }

    /**
     * Remove the volume listening
     *
     * @param track UPRTCPeerTrack
     */
    public void removeAudioTrackDBListener(UPRTCPeerTrack track) {
        /// my audio track
        if (track.isMe()) {
            // Clearing the callback stops local reports. The interval remains set and applies
            // again when a callback is next added.
            UPRTCClient.uSamplesReadyCallback.setMyAudioTrackDBCallback(null);
        } else {
            // Uses the sink handle stored by addAudioTrackDBListener.
            nativeRemoveAudioTrackDBListener(track.getNativeMediaStreamTrack(), track.nativeUAudioTrackSink, false);
        }
    }

    /**
     * resume
     *
     * @param tid String
     */
    void resumeTrack(String tid) {
        synchronized (mLock) {
            nativeResumeTrack(mNativeClient, tid);
        }
    }

    /**
     * share screen
     *
     * @param context the Activity that requests the screen capture permission
     * @param options UShareScreenOptions
     */
    public UShareScreenRequest shareScreen(Activity context, UShareScreenOptions options, Notification notification, String mimeType, String streamId, ArrayList<URtpEncodingParameters> encodings) {
        // Stored so stopShareScreen can unbind through the same Activity later.
        mShareScreenBinderActivity = context;
        // Prompt the user for permission to begin screen capture and obtain the result in onActivityResult().
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) context.getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The permission result comes back to this Activity's onActivityResult, tagged with
        // CAPTURE_PERMISSION_REQUEST_CODE.
        context.startActivityForResult(
                mediaProjectionManager.createScreenCaptureIntent(),
                UPRTCClient.CAPTURE_PERMISSION_REQUEST_CODE
        );
        // The returned request carries the options, notification, codec and encodings until the
        // permission result arrives.
        return new UShareScreenRequest(context, this, options, notification, mimeType, streamId, encodings);
    }

    /**
     * Stop the screen sharing service
     */
    public void stopShareScreen() {
        // Notifying form; exitRoom uses the silent variant.
        stopShareScreen(true);
    }


    /**
     * Switch camera
     *
     * @param context any Context
     * @param info    camera info
     */
    public UPRTCPeerTrack switchCamera(Context context, UCameraInfo info) {
        // Only switches when a camera track is open and the new device id differs; any other case
        // logs and returns null.
        if (this.mCameraTrack != null && !this.mCameraTrack.getDeviceId().equals(info.getDeviceId())) {
            if (info.getTargetFormat() == null) {
                ULog.e(tag, "The camera target format is not assigned");
                return null;
            }
            // The renderer is detached from the old track first and reattached to the new one
            // further down, so the view keeps showing video.
            SurfaceViewRenderer render = (SurfaceViewRenderer) this.mCameraTrack.getSurfaceView();
            if (render != null) {
                ((VideoTrack) this.mCameraTrack.track).removeSink(render);
            }

            // createCameraTrack stops the old capturer before starting the new one.
            UCameraPreview cameraPreview = createCameraTrack(context, info);
            VideoTrack track = cameraPreview.getVideoTrack();
            EglBase.Context eglCtx = cameraPreview.getEglBaseContext();

            long nativeTrack = RTCUtils.getNativeMediaStreamTrack(track);
            // Native swaps the media under the existing track id, so the room keeps the same
            // track.
            nativeSwitchTrack(this.mNativeClient, this.mCameraTrack.getId(), nativeTrack);

            // The model takes the old track's fields, then overrides the device id and size with
            // those of the new camera.
            PeerTrackModel peerTrackModel = new PeerTrackModel(track, null, this);
            peerTrackModel.fromUPRTCPeerTrack(this.mCameraTrack);
            peerTrackModel.setDeviceId(info.getDeviceId());
            peerTrackModel.setWidth(info.getTargetFormat().width);
            peerTrackModel.setHeight(info.getTargetFormat().height);

            UPRTCPeerTrack peerTrack = new UPRTCPeerTrack(peerTrackModel);
            peerTrack.setEglBaseContext(eglCtx);
            // Pause and play state carry over, so the new wrapper matches what the app last set.
            peerTrack.isPaused = this.mCameraTrack.isPaused();
            peerTrack.isPlaying = this.mCameraTrack.isPlaying();
            if (render != null) {
                track.addSink(render);
            }
            // The old track no longer feeds the send nor the renderer, so it is disposed. Its
            // wrapper is not stopped: that would pause the track id and release the moved renderer.
            this.mCameraTrack.track.dispose();
            this.mCameraTrack = peerTrack;
            return peerTrack;
        }

        ULog.e(tag, "Can not switch the same camera");
        return null;
    }


    /**
     * close camera
     */
    private void closeCamera(boolean isNotify) {
        synchronized (mLock) {
            // Releases the current capture even when no track is published, which includes a
            // preview-only capture.
            stopCameraCapturer();

            if (mCameraTrack != null) {
                // Native close runs before the wrapper is stopped, with the caller's notify flag.
                nativeCloseTrack(mNativeClient, mCameraTrack.getId(), isNotify);
                mCameraTrack.stop();
                mCameraTrack = null;
            }

        }
    }

    /**
     * close mic
     */
    private void closeMic(boolean isNotify) {
        synchronized (mLock) {
            // With no mic open, nothing happens.
            if (mMicTrack == null) {
                return;
            }

            nativeCloseTrack(mNativeClient, mMicTrack.getId(), isNotify);
            mMicTrack.stop();
            mMicTrack = null;
        }
    }

    /**
     * Stop sharing
     *
     * @param isNotify If notify
     */
    private void stopShareScreen(boolean isNotify) {
        if (mShareScreenBinder != null) {
            // Stops sharing inside the service before unbinding from it.
            mShareScreenBinder.getRecordService().stopShare();

            if (mShareScreenBinderActivity != null) {
                mShareScreenBinderActivity.unbindService(shareScreenConnection);
            }
            mShareScreenBinder = null;
        }
        // Cleared even without a binder, for example when permission was requested but sharing
        // never started.
        mShareScreenBinderActivity = null;
    }

    public UShareScreenRequest shareScreen(Activity context) {
        // Permission request with default options, no notification, and no codec, stream id or
        // encodings.
        return shareScreen(context, null, null, null, null, null);
    }

    public UShareScreenRequest shareScreen(Activity context, Notification notification) {
        // Same as above with a notification; when one is given on Android O or newer, the service
        // starts in the foreground.
        return shareScreen(context, null, notification, null, null, null);
    }

    /**
     * share screen
     *
     * @param context                             any Context
     * @param mediaProjectionPermissionResultData share screen config data
     * @param options                             UShareScreenOptions
     * @param stateListener                       share screen state event
     */
    void shareScreen(Context context, Intent mediaProjectionPermissionResultData,
                     UShareScreenOptions options, UShareScreenRequest.UShareScreenStateListener stateListener, Notification notification, String codec, String codecOptions, ArrayList<URtpEncodingParameters> encodings
    ) {

        // A bound binder means a share is already running, so a second call returns.
        if (mShareScreenBinder != null) {
            ULog.e(tag, "screen is sharing");
            return;
        }

        if (options == null) {
            options = new UShareScreenOptions();
        }
        if (stateListener != null) {
            // The listener hears STARTING before binding begins.
            stateListener.onSharingScreen(UShareScreenRequest.U_SHARE_SCREEN_SERVICE_STARTING);
        }

        Intent startScreenServiceIntent = new Intent(context, UShareScreenService.class);
        // BIND_AUTO_CREATE creates the service if needed; the binder arrives later through
        // shareScreenConnection.
        context.bindService(startScreenServiceIntent, shareScreenConnection, Context.BIND_AUTO_CREATE);
        UShareScreenOptions finalOptions = options;
        // Polls every 1000 ms, starting 1000 ms after this call, until the binder is set. It then
        // cancels itself and configures and starts the service from the Timer thread.
        Timer timer = new Timer();
        // poll until the service is bound, then start sharing
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mShareScreenBinder != null) {
                    timer.cancel();
                    // The service gets the listener, client, notification and permission data
                    // before the start intent, so they are set when it handles the start.
                    mShareScreenBinder.getRecordService().setStateListener(stateListener);
                    mShareScreenBinder.getRecordService().setClient(UPRTCClient.this);
                    mShareScreenBinder.getRecordService().setForegroundNotification(notification);
                    mShareScreenBinder.getRecordService().setMediaProjectionPermissionResultData(mediaProjectionPermissionResultData);

                    Intent intent = new Intent(context, UShareScreenService.class);
                    intent.setAction("com.sydezo.uprtc.android.sdk.action.START_SHARE_SCREEN");
                    intent.setPackage(context.getPackageName());
                    intent.putExtra("options", finalOptions);
                    intent.putExtra("codec", codec);
                    intent.putExtra("codecOptions", codecOptions);
                    intent.putParcelableArrayListExtra("encodings", encodings);
                    // startForegroundService exists from API 26; without a notification, or on
                    // older versions, a plain startService is used.
                    if (notification != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent);
                    } else {
                        context.startService(intent);
                    }
                }
            }
        }, 1000, 1000);
    }


    /**
     * open camera
     *
     * @param context any Context
     * @param info    camera info
     * @return PeerTrack
     */
    public UPRTCPeerTrack openCamera(Context context, UCameraInfo info) {
        // No codec, stream id or encodings: VP8 is chosen and a single encoding is sent.
        return openCamera(context, info, null, null, null);
    }

    public UPRTCPeerTrack openCamera(Context context, UCameraInfo info, String mimeType) {
        // Same, with a codec given as a mimeType suffix or as full codec JSON.
        return openCamera(context, info, mimeType, null, null);
    }

    /**
     * Publishes the track of an existing preview instead of capturing again; the same gates as the
     * UCameraInfo overload apply, plus the null checks on the preview and its track.
     */
    public UPRTCPeerTrack openCamera(Context context, UCameraPreview cameraPreview, String mimeType, String streamId, List<URtpEncodingParameters> encodings) {
        synchronized (mLock) {
            if (!this.produceCheck()) {
                return null;
            }

            if (this.mCameraTrack != null) {
                ULog.e(tag, "The camera has opened!");
                return null;
            }

            if (cameraPreview == null) {
                ULog.e(tag, "The camera preview is null");
                return null;
            }

            if (cameraPreview.getVideoTrack() == null) {
                ULog.e(tag, "The camera preview track is null or closed");
                return null;
            }
            cameraPreview.stop(false);

            VideoTrack track = cameraPreview.getVideoTrack();
            EglBase.Context eglCtx = cameraPreview.getEglBaseContext();
            UCameraInfo cameraInfo = cameraPreview.getCameraInfo();
            try {
                // Size and device id come from the preview's camera info, so the published track
                // describes the camera that actually captured.
                this.mCameraTrack = this.createPeerVideoTrack(context, track, eglCtx, mimeType, streamId, encodings, cameraInfo.getTargetFormat().width, cameraInfo.getTargetFormat().height, UStringUtil.deviceName() + "_camera", "camera", cameraInfo.getDeviceId());
                return this.mCameraTrack;
            } catch (Exception e) {
                e.printStackTrace();
                // The preview's capturer is released and its track disposed, as close() does.
                this.stopCameraCapturer();
                cameraPreview.close();
                ULog.e(tag, "send camera track fail");
                return null;
            }
        }

    }

    public UPRTCPeerTrack openMic(String mimeType, String streamId) {
        // Default audio constraints, with the given codec and stream id.
        return openMic(null, mimeType, streamId);
    }

    public UPRTCPeerTrack openMic(UAudioConstraints audioConstraints) {
        // Codec chosen from the first audio capability.
        return openMic(audioConstraints, null, null);
    }


    public UPRTCPeerTrack openMic() {
        // All defaults.
        return openMic(null, null, null);
    }

    public UPRTCPeerTrack openCamera(Context context, UCameraPreview cameraPreview) {
        // Publishes a preview with the default VP8 codec.
        return openCamera(context, cameraPreview, null, null, null);
    }

    public UPRTCPeerTrack openCamera(Context context, UCameraPreview cameraPreview, String mimeType) {
        // Publishes a preview with the given codec.
        return openCamera(context, cameraPreview, mimeType, null, null);
    }

    /**
     * close track
     *
     * @param tid        String
     * @param isNotify    boolean
     */
    public void closeTrack(String tid, boolean isNotify) {
        // Closes only on the native side; mCameraTrack, mMicTrack and peerTrackMap are left
        // unchanged.
        nativeCloseTrack(
                mNativeClient,
                tid,
                isNotify
        );
    }

    /**
     * observed peer track score
     *
     * @param tid    String
     * @param status boolean
     */
    void observedTrackScore(String tid, boolean status) {
        // Turns native score reporting for this track on or off; reports arrive through
        // onTrackScoreChange.
        nativeObservedTrackScore(
                mNativeClient,
                tid,
                status
        );
    }

    /**
     * set playcontrol layers
     *
     * @param spatialLayer  int
     * @param temporalLayer int
     * @param tid           String
     */
    void setPlayPreferredLayers(int spatialLayer, int temporalLayer, String tid) {
        // Passes the spatial and temporal layer indices to native unchanged.
        nativeSetPlayPreferredLayers(
                mNativeClient,
                spatialLayer,
                temporalLayer,
                tid
        );
    }

    /**
     * get PeerTrack max layers
     *
     * @param tid String
     * @return String
     */
    String getMaxPreferredLayers(String tid) {
        // Returns the native answer as a string, unparsed.
        return nativeGetMaxPreferredLayers(
                mNativeClient,
                tid
        );
    }

    /**
     * Check whether the current track is closed
     *
     * @param tid String
     * @return boolean
     */
    boolean isTrackClosed(String tid) {
        // Reads the closed state from native, not from Java-side fields.
        return nativeIsTrackClosed(
                mNativeClient,
                tid
        );
    }

    /**
     * get PeerTrack score
     *
     * @param tid String
     * @return String
     */
    String getScore(String tid) {
        // Returns the native score as a string, unparsed.
        return nativeGetTrackScore(
                mNativeClient,
                tid
        );
    }

    /**
     * If i am joined
     *
     * @return boolean
     */
    public boolean isJoined() {
        // Asks the native client every time; no join state is cached in Java.
        return nativeIsJoined(this.mNativeClient);
    }

    /**
     * is share screen
     *
     * @return boolean
     */
    public boolean isSharingScreen() {
        // True only while the service binder is held.
        return this.mShareScreenBinder != null;
    }

    public boolean mediaEnable() {
        // This is the second condition that produceCheck requires.
        return nativeCanProduce(this.mNativeClient);
    }

    @Override
    public void onMediaDisable() {
        // Native events are re-posted to mUiHandler. The handler is checked when the task runs, so
        // a handler set or cleared in the meantime takes effect.
        this.mUiHandler.post(() -> {
            if (this.mHandler != null) {
                this.mHandler.onMediaDisable();
            }
        });
    }

    @Override
    public void onMediaEnable(String id) {
        this.mUiHandler.post(() -> {
            if (this.mHandler != null) {
                this.mHandler.onMediaEnable(id);
            }
        });
    }

    @Override
    public void onMessage(String data) {
        this.mUiHandler.post(() -> {
            if (this.mHandler != null) {
                this.mHandler.onMessage(data);
            }
        });
    }

    @Override
    public void onPeerExited(String id) {
        this.mUiHandler.post(() -> {
            if (this.mHandler != null) {
                this.mHandler.onPeerExited(id);
            }
        });
    }

    @Override
    public void onPeerJoined(String id) {
        this.mUiHandler.post(() -> {
            if (this.mHandler != null) {
                this.mHandler.onPeerJoined(id);
            }
        });
    }

    @Override
    public void onPeerMediaExited(String id) {
        this.mUiHandler.post(() -> {
            // Removes the entry first, so a repeated exit for the same id finds nothing and does
            // nothing.
            UPRTCPeerTrack player = this.peerTrackMap.remove(id);
            if (player != null) {
                player.stop();
                // Closes natively without notifying, since the peer already left; the app then
                // receives the removed wrapper.
                nativeCloseTrack(mNativeClient, player.getId(), false);

                if (this.mHandler != null) {
                    this.mHandler.onPeerMediaExited(player);
                }
            }
        });
    }

    @Override
    public void onPeerMediaJoined(String id, String data, long track) {
        this.mUiHandler.post(() -> {
            synchronized (this.mLock) {
                // Wraps the native track pointer in a Java track. A repeated id replaces the
                // earlier map entry without stopping it.
                MediaStreamTrack nTrack = RTCUtils.createMediaStreamTrack(track);
                PeerTrackModel peerTrackModel = new PeerTrackModel(nTrack, id, this);
                peerTrackModel.fromJson(data);
                UPRTCPeerTrack peerTrack = new UPRTCPeerTrack(peerTrackModel);
                this.peerTrackMap.put(id, peerTrack);

                if (this.mHandler != null) {
                    this.mHandler.onPeerMediaJoined(peerTrack);
                }
            }
        });
    }

    @Override
    public void onPeerTotalNum(int num) {
        this.mUiHandler.post(() -> {
            if (this.mHandler != null) {
                this.mHandler.onPeerTotalNum(num);
            }
        });
    }

    @Override
    public void onRoomExited() {
        this.mUiHandler.post(() -> {
            // Local tracks are closed silently, every remote wrapper is stopped and the map
            // cleared, the app is told, and the native room is closed last.
            if (this.mediaEnable()) {
                closeMic(false);
                closeCamera(false);
            }
            for (UPRTCPeerTrack player : peerTrackMap.values()) {
                player.stop();
            }
            this.peerTrackMap.clear();

            if (this.mHandler != null) {
                this.mHandler.onRoomExited();
            }
            nativeCloseRoom(this.mNativeClient);
        });
    }

    @Override
    public void onRoomJoined(int code) {
        this.mUiHandler.post(() -> {
            // The join result code is passed to the app unchanged.
            if (this.mHandler != null) {
                this.mHandler.onRoomJoined(code);
            }
        });
    }

    /**
     * send message
     *
     * @param message String message
     */
    public void sendMessage(String message) {
        // Sends the string as given, through the native client.
        nativeSendMessage(this.mNativeClient, message);
    }

    /**
     * set videoProcessor
     *
     * @param cameraCapturerProcessor UCameraCapturerProcessor
     */
    public void setCameraCapturerProcessor(UCameraCapturerProcessor cameraCapturerProcessor) {
        // Applies to cameras created after this call, because each new source wraps the value then
        // current.
        this.cameraCapturerProcessor = cameraCapturerProcessor;
    }

    /**
     * Set up listening events
     *
     * @param handler UPRTCClientHandler
     */
    public void setHandler(UPRTCClientHandler handler) {
        // Replaces the receiver for later events, including ones already posted but not yet run.
        this.mHandler = handler;
    }

    /**
     * Set the maximum bitrate
     *
     * @param maxBitrate Maximum bitrate
     */
    public void setMaxBitrate(int maxBitrate) {
        // Passes the maximum bitrate to native unchanged.
        nativeSetMaxBitrate(this.mNativeClient, maxBitrate);
    }


    /**
     * Recorded audio samples callback, reports the local volume
     */
    static class USamplesReadyCallback implements JavaAudioDeviceModule.SamplesReadyCallback {
        /**
         * Called for each recorded buffer; the callback and interval are written by setters on
         * other threads.
         */
        private AudioTrackDBCallback myAudioTrackDBCallback = null;
        private int interval = 0;
        private long callbackTime = 0;

        /**
         * get short
         *
         * @param data byte[]
         * @return short[]
         */
        private short[] bytesToShort(byte[] data) {
            // Null data gives null.
            if (data == null) {

                return null;
            }
            // The data is read as 16-bit little-endian PCM, and a trailing odd byte is dropped;
            // for example, 960 bytes give 480 samples.
            short[] shorts = new short[data.length / 2];
            ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
            return shorts;
        }

        @Override
        public void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples audioSamples) {
            // Reporting is off while there is no callback or the interval is 0.
            if (this.myAudioTrackDBCallback == null || this.interval == 0) {
                return;
            }
            // callbackTime starts at 0, so the first buffer after enabling always reports.
            long nowTime = System.currentTimeMillis();

            /// check the interval time
            if ((nowTime - callbackTime) > this.interval) {
                short[] shorts = bytesToShort(audioSamples.getData());
                long sum = 0;
                for (short item : shorts) {
                    // A square is at most 32768², which is 1,073,741,824 and fits in int; summing
                    // into a long keeps the total from overflowing.
                    sum += item * item;
                }
                // An empty buffer gives 0/0, which is NaN, and becomes 0 below.
                double meanSquare = (double) sum / shorts.length;

                // The level is 10·log10 of the mean square. Samples of ±100 give 10000, which is
                // 40 dB; full scale at 32767 gives about 90.3. Silence gives log10(0), which is
                // negative infinity, and is reported as 0.
                double volume = 10 * Math.log10(meanSquare);
                if (Double.isInfinite(volume) || Double.isNaN(volume)) {
                    volume = 0;
                }
                // The cast truncates, so 40.7 is reported as 40.
                this.myAudioTrackDBCallback.onAudioTrackDB((int) volume);

                // The timestamp only advances when a report is made.
                callbackTime = nowTime;
            }
        }

        public void setInterval(int interval) {
            // In milliseconds, as compared against System.currentTimeMillis differences; 0
            // disables reporting.
            this.interval = interval;
        }

        public void setMyAudioTrackDBCallback(AudioTrackDBCallback onMyVolumeChange) {
            // Null stops local reports.
            this.myAudioTrackDBCallback = onMyVolumeChange;
        }
    }


}
