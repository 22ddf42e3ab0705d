/*
 * Runs a screen capture in an Android service and publishes it as a video track through a
 * UPRTCClient. A caller binds, takes the instance from ShareScreenBinder, and sets the client, the
 * media projection permission result, an optional foreground notification and a listener. It then
 * starts the service with the START_SHARE_SCREEN action and its extras. onStartCommand passes
 * those extras to share, which builds the capturer, texture helper, source and track and registers
 * the track with the client; stopShare undoes this and stops the service. A non-null
 * mScreenCapturer marks a running share and guards both methods.
 */
package com.sydezo.uprtc.android.sdk.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;

import com.sydezo.uprtc.android.sdk.UPRTCClient;
import com.sydezo.uprtc.android.sdk.UPRTCPeerTrack;
import com.sydezo.uprtc.android.sdk.UShareScreenOptions;
import com.sydezo.uprtc.android.sdk.UShareScreenRequest;
import com.sydezo.uprtc.android.sdk.model.URtpEncodingParameters;
import com.sydezo.uprtc.android.sdk.utils.ULog;
import com.sydezo.uprtc.android.sdk.utils.UStringUtil;

import java.util.ArrayList;
import java.util.UUID;

import org.webrtc.EglBase;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * 屏幕共享服务
 */
public class UShareScreenService extends Service {
  private static final String tag = UShareScreenService.class.toString();
  private ScreenCapturerAndroid mScreenCapturer = null;
  private SurfaceTextureHelper mSurfaceTextureHelper = null;
  private VideoSource mVideoSource = null;
  /**
   * Started in onCreate and quit in onDestroy.
   */
  private HandlerThread handlerThread = null;
  private Notification mForegroundNotification = null;
  /**
   * Result Intent of the media projection permission request; share hands it to
   * ScreenCapturerAndroid, so it must be set before the start action arrives.
   */
  private Intent mediaProjectionPermissionResultData = null;
  /**
   * Receives the track in share and closes it in stopShare, so it must be set before a share
   * starts.
   */
  private UPRTCClient client = null;
  private UPRTCPeerTrack mScreenTrack = null;
  private UShareScreenRequest.UShareScreenStateListener stateListener = null;
  /**
   * A positive id, because startForeground does not accept 0.
   */
  static final int FOREGROUND_ID = 2017359109;

  private void share(
      UShareScreenOptions options,
      String codec,
      String codecOptions,
      ArrayList<URtpEncodingParameters> encodings) {
    // A second share while one is running only writes a log line; the listener is told nothing.
    if (mScreenCapturer != null) {
      ULog.e(tag,"screen is sharing");
      return;
    }
    if (stateListener != null) {
      stateListener.onSharingScreen(UShareScreenRequest.U_SHARE_SCREEN_STARTING);
    }
    // Without a notification the share goes ahead without entering the foreground.
    if(mForegroundNotification!=null){
      startForeground(FOREGROUND_ID,mForegroundNotification);
    }
    int width = options.getWidth();
    int height = options.getHeight();
    boolean isPortrait =
        (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    // Fits the requested size to the screen's aspect ratio by scaling both screen sides by the
    // smaller of the two ratios. Example in portrait on a 1080x2340 display with a 1170x1080
    // request: wScale = 1170/2340 = 0.5, hScale = 1080/1080 = 1.0, scale 0.5, giving height 540
    // and width 1170.
    if (options.isCropToScale()) {
      DisplayMetrics dm = getApplication().getResources().getDisplayMetrics();
      int screenHeight;
      int screenWidth;
      if (isPortrait) {
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
      } else {
        // In landscape the display metrics are swapped, so both values are taken as they would be
        // in portrait.
        screenHeight = dm.widthPixels;
        screenWidth = dm.heightPixels;
      }
      float wScale = width / (float) screenHeight;
      float hScale = height / (float) screenWidth;
      float scale = Math.min(wScale, hScale);
      height = (int) (screenWidth * scale);
      width = (int) (screenHeight * scale);
    }
    // Outside portrait the final width and height trade places, so the capture and track sizes
    // follow the device orientation.
    if (!isPortrait) {
      int tmp = width;
      width = height;
      height = tmp;
    }
    try {
      // If this constructor throws, mScreenCapturer stays null and the stopShare call in the catch
      // block returns at its guard without releasing anything.
      mScreenCapturer =
          new ScreenCapturerAndroid(
              mediaProjectionPermissionResultData,
              new MediaProjection.Callback() {
                @Override
                public void onStop() {
                  ULog.i(tag, "User revoked permission to capture the screen.");
                }
              });
      // The texture helper and the track both use the client's root EGL context.
      EglBase.Context eglContext = UPRTCClient.mRootEglBase.getEglBaseContext();
      mSurfaceTextureHelper =
          SurfaceTextureHelper.create("CaptureThread", eglContext);
      mVideoSource =
          UPRTCClient.getPeerConnectionFactory()
              .createVideoSource(mScreenCapturer.isScreencast(), true);
      mScreenCapturer.initialize(
          mSurfaceTextureHelper, getApplicationContext(), mVideoSource.getCapturerObserver());
      // Starts capture at up to 60 fps, with the height value as the first size argument and width
      // as the second, the same order later passed to createPeerVideoTrack.
      mScreenCapturer.startCapture(height, width, 60);
      // create VideoTrack
      VideoTrack videoTrack =
          UPRTCClient.getPeerConnectionFactory()
              .createVideoTrack(UUID.randomUUID().toString(), mVideoSource);
      // add to PeerConnection
      mScreenTrack =
          client.createPeerVideoTrack(
              UShareScreenService.this,
              videoTrack,
              eglContext,
              codec,
              codecOptions,
              encodings,
              height,
              width,
              UStringUtil.deviceName() + "_screen",
              "desktop",
              videoTrack.id());
      if (stateListener != null) {
        stateListener.onSharingScreen(UShareScreenRequest.U_SHARE_SCREEN_SUCCESS);
      }
      // Score reporting is switched on only after the track exists and only when the options ask
      // for it.
      if (options.isScoreObservedEnable()) {
        mScreenTrack.setScoreChangeListenEnable(true);
      }
    } catch (Exception e) {
      if (stateListener != null) {
        stateListener.onSharingScreen(UShareScreenRequest.U_SHARE_SCREEN_ERROR);
      }
      e.printStackTrace();
      stopShare();
      ULog.e(tag,"send screen track fail");
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // A background-priority thread that lives as long as the service.
    handlerThread = new HandlerThread("service_thread", Process.THREAD_PRIORITY_BACKGROUND);
    handlerThread.start();
  }

  @Override
  public void onDestroy() {
    // Listeners get 8 whether or not a share was running. A running share is stopped first.
    ULog.i(tag, "onDestroy");
    if (mScreenCapturer != null) {
      stopShare();
    }
    handlerThread.quitSafely();
    if (stateListener != null) {
      stateListener.onSharingScreen(UShareScreenRequest.U_SHARE_SCREEN_END);
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new binder, and each one hands out this same service instance.
    return new ShareScreenBinder();
  }

  public class ShareScreenBinder extends Binder {
    public UShareScreenService getRecordService() {
      return UShareScreenService.this;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A restarted sticky service can receive a null intent; it is ignored and the service stays
    // sticky.
    if(intent==null){
      Log.w(tag,"onStartCommand intent is null");
      return START_STICKY;
    }
    String action=intent.getAction();
    if(action==null){
      Log.d(tag,"onStartCommand action is null" );
      return START_STICKY;
    }
    Log.d(tag,"onStartCommand " +action );
    // Only this exact action starts a share; any other action is logged and ignored.
    if (action.equals("com.sydezo.uprtc.android.sdk.action.START_SHARE_SCREEN")){
      if (stateListener != null) {
        // SERVICE_SUCCESS is reported before share runs, so listeners see it even when share then
        // fails or returns at its guard.
        stateListener.onSharingScreen(UShareScreenRequest.U_SHARE_SCREEN_SERVICE_SUCCESS);
      }
      // options and encodings are Parcelable extras, encodings being a list of
      // URtpEncodingParameters; codec and codecOptions are strings.
      share(intent.getParcelableExtra("options"),
        intent.getStringExtra("codec"),intent.getStringExtra("codecOptions"),
        intent.getParcelableArrayListExtra("encodings"));
    }
    return START_STICKY;
  }

  /**
   * Teardown order: stop capture, leave the foreground, close the track on the client, then stop
   * the track, release the capture's source and texture helper, and stop the service.
   */
  public void stopShare() {
    // When no share is running, this only logs, so a second call has no effect beyond the log
    // line.
    if (mScreenCapturer == null) {
      ULog.e(tag,"screen is not sharing");
      return;
    }
    if (mScreenCapturer != null) {
      mScreenCapturer.stopCapture();
      mScreenCapturer = null;
    }
    if (mForegroundNotification != null) {
      // Also removes the notification; the field is cleared, so a later share stays in the
      // background unless a new notification is set.
      stopForeground(true);
      mForegroundNotification = null;
    }
    if (mScreenTrack != null) {
      client.closeTrack(mScreenTrack.getId(), true);
      mScreenTrack.stop();
      mScreenTrack =null;
    }
    if (mVideoSource != null) {
      mVideoSource.dispose();
      mVideoSource = null;
    }
    if (mSurfaceTextureHelper != null) {
      mSurfaceTextureHelper.dispose();
      mSurfaceTextureHelper = null;
    }
    stopSelf();
  }

  public void setMediaProjectionPermissionResultData(Intent data) {
    mediaProjectionPermissionResultData = data;
  }

  public void setForegroundNotification(Notification notification) {
    mForegroundNotification = notification;
  }

  public void setClient(UPRTCClient client) {
    this.client = client;
  }

  public void setStateListener(UShareScreenRequest.UShareScreenStateListener listener) {
    this.stateListener = listener;
  }
}
