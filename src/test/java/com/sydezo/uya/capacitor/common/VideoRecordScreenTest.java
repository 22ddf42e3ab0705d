package com.sydezo.uya.capacitor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.sydezo.yoxin.mobile.start.RecordingWebView;
import com.sydezo.yoxin.mobile.start.WebLayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class VideoRecordScreenTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final File video = new File(app.getExternalCacheDir(), "clip.mp4");
  private WebLayer web;
  private String callId;
  private Intent started;
  private ActivityController<VideoRecordActivity> recorder;

  @Before
  public void startApp() {
    web = new WebLayer(WebLayer.startApp().get());
  }

  @Test
  public void recordedVideoIsRetriedThenConfirmedWithItsSize() throws Exception {
    VideoRecordActivity screen = startRecorder();
    idle(1000); // the camera opens
    // Torch on the back camera; switching to the front camera turns it off, and there it stays off.
    ImageView flash = screen.findViewById(R.id.flash_light_switch_btn);
    flash.performClick();
    assertEquals(R.drawable.baseline_flashlight_on_24, shadowOf(flash.getDrawable()).getCreatedFromResId());
    screen.findViewById(R.id.switch_record_camera_btn).performClick();
    assertEquals(R.drawable.baseline_flashlight_off_24, shadowOf(flash.getDrawable()).getCreatedFromResId());
    flash.performClick();
    assertEquals(R.drawable.baseline_flashlight_off_24, shadowOf(flash.getDrawable()).getCreatedFromResId());

    // The countdown (5 s + 0.5 s) ends the first take; retry deletes it. The second take is stopped by hand.
    record(screen, 1000);
    idle(6500);
    screen.findViewById(R.id.record_retry_btn).performClick();
    assertFalse(video.exists());

    idle(1000);
    record(screen, 1234);
    idle(3000);
    screen.findViewById(R.id.record_start_btn).performClick();
    idle(100);
    // The device creates the preview's surface and can play the file: the take plays in a loop.
    List<ShadowMediaPlayer> players = new ArrayList<>();
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
    ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) screen.findViewById(R.id.video_play_sv)).getFakeSurfaceHolder();
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
    idle(100);
    assertTrue(players.get(0).isReallyPlaying());
    // The app goes to the background and back: the surface is destroyed and made again, and so is the player.
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
    idle(100);
    assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    assertTrue(players.get(1).isReallyPlaying());
    screen.findViewById(R.id.record_confirm_btn).performClick();

    JSONObject data = finishRecorder(screen);
    assertEquals(video.getPath(), data.getString("filePath"));
    assertEquals(1234, data.getLong("fileSize"));
  }

  @Test
  public void backOutOfTheRecorderReturnsNothing() throws Exception {
    VideoRecordActivity screen = startRecorder();
    screen.findViewById(R.id.flash_light_switch_btn).performClick(); // before the camera opens
    idle(400); // the camera opens; the screen goes before its preview shows
    screen.getOnBackPressedDispatcher().onBackPressed();
    recorder.pause().stop().destroy();
    idle(1000);
    assertEquals(0, finishRecorder(screen).length());
  }

  /** Starts recording; the device's camera and microphone then fill MediaRecorder's output file with bytes. */
  private void record(VideoRecordActivity screen, int bytes) throws Exception {
    screen.findViewById(R.id.record_start_btn).performClick();
    Object fragment = screen.getSupportFragmentManager().findFragmentById(R.id.activity_video_record_frame_layout);
    ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(fragment, "mMediaRecorder"));
    assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
    Files.write(new File(recorder.getOutputPath()).toPath(), new byte[bytes]);
  }

  private VideoRecordActivity startRecorder() throws Exception {
    callId = web.post("UyaCommon", "recordVideo", new JSONObject().put("filePath", video.getPath()).put("maxDuration", 5));
    for (int i = 0; i < 500 && started == null; i++) {
      web.pump(10);
      started = shadowOf(app).getNextStartedActivity();
    }
    recorder = Robolectric.buildActivity(VideoRecordActivity.class, started).setup();
    VideoRecordActivity screen = recorder.get();
    // The window manager shows the window (Robolectric leaves it hidden, so the countdown would not tick).
    screen.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
    return screen;
  }

  /** Hands the closed screen's result back to MainActivity; the web layer's answer. */
  private JSONObject finishRecorder(Activity screen) throws Exception {
    assertTrue(screen.isFinishing());
    shadowOf(web.activity).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    JSONObject answer = web.await(callId, 5000);
    assertTrue(answer.getBoolean("success"));
    return answer.getJSONObject("data");
  }

  private static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }
}
