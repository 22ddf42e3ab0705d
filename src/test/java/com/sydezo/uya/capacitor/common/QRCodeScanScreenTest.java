/*
 * Robolectric tests that drive the QR scanner through the web layer. Each test posts
 * startScanQRCode and pumps until MainActivity launches QRCodeScanActivity, then builds that
 * activity from the captured intent. It then acts on the camera analyzer, the photo picker, the
 * exit button or the light sensor. Finally it hands the scanner's result code and intent back to
 * MainActivity and reads the answer to the call. The fields callId and started carry one scan from
 * startScan to finishScan, so scans run one at a time, each finished before the next starts.
 */
package com.sydezo.uya.capacitor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.king.camera.scan.AnalyzeResult;
import com.sydezo.yoxin.mobile.start.Device;
import com.sydezo.yoxin.mobile.start.RecordingWebView;
import com.sydezo.yoxin.mobile.start.WebLayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import qrcode.QrCodeGenerator;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, Device.PlatformGetBitmap.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeScanScreenTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private WebLayer web;
  private String callId;
  private Intent started;

  @Before
  public void startApp() {
    // Granted before startApp so the permission already holds when any scanner is built.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    web = new WebLayer(WebLayer.startApp().get());
  }

  @Test
  public void cameraResultAndPickedPhotoReturnTheirTextExitReturnsNothing() throws Exception {
    QRCodeScanActivity scan = startScan();
    // Feeds a decoded result straight into the camera scan's analyzer callback, as if the camera
    // had read a QR code; raw bytes and points are left null.
    scan.getCameraScan().onAnalyzeResult(new AnalyzeResult<>(new Result("from camera", null, null, BarcodeFormat.QR_CODE)));
    assertEquals("from camera", finishScan(scan).getString("result"));

    File png = new File(app.getCacheDir(), "qr.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      // Writes a 400-pixel QR code holding "from photo" to a PNG, which the picker result below
      // points to by file URI.
      QrCodeGenerator.createQrCode("from photo", 400, null, 0.2f).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    scan = startScan();
    scan.findViewById(R.id.photo_btn).performClick();
    Intent pick = shadowOf(scan).getNextStartedActivity();
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    // Answers the pick intent as if a gallery returned the PNG; the scanner then decodes the image
    // itself.
    shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    assertEquals("from photo", finishScan(scan).getString("result"));

    // A photo without a code: the user is told and stays on the scanner.
    File blank = new File(app.getCacheDir(), "blank.png");
    try (FileOutputStream out = new FileOutputStream(blank)) {
      // A fresh ARGB bitmap is fully transparent, so the PNG holds no code to find.
      Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    scan = startScan();
    scan.findViewById(R.id.photo_btn).performClick();
    shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(blank)));
    // Decoding the photo completes through the pumped web layer, so this polls up to 500 × 10 ms =
    // 5 s until a toast appears.
    for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) web.pump(10);
    assertEquals("未识别到二维码", ShadowToast.getTextOfLatestToast());
    assertFalse(scan.isFinishing());
    scan.findViewById(R.id.exit_btn).performClick();
    // Exit still answers success, but with an empty data object (length 0).
    assertEquals(0, finishScan(scan).length());
  }

  @Test
  public void flashButtonTogglesTheTorchAndShowsInTheDark() throws Exception {
    // A back-facing camera with a flash is registered as id "0", so the torch can be switched and
    // read back for that id.
    CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
    shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
    CameraManager cameras = app.getSystemService(CameraManager.class);
    shadowOf(cameras).addCamera("0", back);
    // The light sensor registered here is the one lux() sends readings through.
    Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
    shadowOf(app.getSystemService(SensorManager.class)).addSensor(light);

    View flash = startScan().findViewById(R.id.flash_btn);
    // Trace: 150 lux hides the button and 30 shows it; while the torch is on, 150 keeps it
    // visible; after the torch is off, 150 hides it again.
    lux(light, 150);
    assertEquals(View.INVISIBLE, flash.getVisibility());
    lux(light, 30);
    assertEquals(View.VISIBLE, flash.getVisibility());
    flash.performClick();
    assertTrue(shadowOf(cameras).getTorchMode("0"));
    lux(light, 150);
    assertEquals(View.VISIBLE, flash.getVisibility());
    flash.performClick();
    assertFalse(shadowOf(cameras).getTorchMode("0"));
    lux(light, 150);
    assertEquals(View.INVISIBLE, flash.getVisibility());
  }

  /** The ambient light reading, after the sensor's 200 ms spacing. */
  private void lux(Sensor light, float lux) throws InterruptedException {
    // 210 ms leaves a 10 ms margin, so a reading is not dropped for arriving too soon after the
    // previous one.
    Thread.sleep(210);
    shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {lux}).setTimestamp(1).build());
  }

  private QRCodeScanActivity startScan() throws Exception {
    // No options are sent; the returned id is what finishScan awaits.
    callId = web.post("UyaCommon", "startScanQRCode", null);
    // started stays set until finishScan clears it, so this loop only waits when no launch is
    // pending.
    for (int i = 0; i < 500 && started == null; i++) {
      web.pump(10);
      started = shadowOf(app).getNextStartedActivity();
    }
    // Robolectric records started activities without launching them, so the scanner is built here
    // from the captured intent.
    return Robolectric.buildActivity(QRCodeScanActivity.class, started).setup().get();
  }

  /** Hands the closed screen's result back to MainActivity; the web layer's answer. */
  private JSONObject finishScan(Activity scan) throws Exception {
    for (int i = 0; i < 500 && !scan.isFinishing(); i++) web.pump(10);
    // The result is returned under the original launch intent, which is how MainActivity completes
    // the pending call.
    shadowOf(web.activity).receiveResult(started, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
    started = null;
    JSONObject answer = web.await(callId, 5000);
    // Every outcome, exit included, is expected to answer success; only the data differs.
    assertTrue(answer.getBoolean("success"));
    return answer.getJSONObject("data");
  }
}
