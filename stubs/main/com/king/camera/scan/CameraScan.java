// Stand-in for ZXingLite / camera-scan (com.king.zxing, com.king.camera.scan; not served by any registry): only the members this project calls.
// The camera is plain and produces no frames. A result enters through onAnalyzeResult (where a decoded
// frame would arrive); the beep is the project's app.sensor.BeepPlayer and the flashlight view follows
// the project's app.sensor.LightSensorManager.
package com.king.camera.scan;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.View;

import com.king.camera.scan.analyze.Analyzer;
import com.king.camera.scan.util.LogUtils;

import app.sensor.BeepPlayer;
import app.sensor.LightSensorManager;

public class CameraScan<T> {

    public static final String SCAN_RESULT = "SCAN_RESULT";

    private final Context context;
    private Analyzer<T> analyzer;
    private OnScanResultCallback<T> onScanResultCallback;
    private boolean analyzeImage = true;
    private boolean torchEnabled;
    private BeepPlayer beepPlayer;
    private LightSensorManager lightSensorManager;

    public CameraScan(Context context) {
        this.context = context;
    }

    /**
     * The text a scan screen returned under SCAN_RESULT; null without data.
     */
    public static String parseScanResult(Intent data) {
        return data != null ? data.getStringExtra(SCAN_RESULT) : null;
    }

    public CameraScan<T> setAnalyzer(Analyzer<T> analyzer) {
        this.analyzer = analyzer;
        return this;
    }

    public CameraScan<T> setOnScanResultCallback(OnScanResultCallback<T> callback) {
        this.onScanResultCallback = callback;
        return this;
    }

    /**
     * While false, results are dropped.
     */
    public CameraScan<T> setAnalyzeImage(boolean analyze) {
        this.analyzeImage = analyze;
        return this;
    }

    /**
     * Beeps on each result through BeepPlayer (its vibration stays off).
     */
    public CameraScan<T> setPlayBeep(boolean playBeep) {
        if (beepPlayer == null) {
            beepPlayer = new BeepPlayer(context);
        }
        beepPlayer.setSoundEnabled(playBeep);
        return this;
    }

    /**
     * Shows flashlightView when the light sensor reports dark (<= 45 lux) and hides it when it
     * reports bright (>= 100 lux), unless the torch is on. The sensor runs from startCamera() to
     * release().
     */
    public CameraScan<T> bindFlashlightView(View flashlightView) {
        if (lightSensorManager == null) {
            lightSensorManager = new LightSensorManager(context);
        }
        lightSensorManager.setOnLightSensorEventListener(new LightSensorManager.LightSensorListener() {
            @Override
            public void onLightChanged(float lux) {
            }

            @Override
            public void onThreshold(boolean isDark, float lux) {
                if (isDark) {
                    flashlightView.setVisibility(View.VISIBLE);
                } else if (!isTorchEnabled()) {
                    flashlightView.setVisibility(View.INVISIBLE);
                }
            }
        });
        return this;
    }

    public void startCamera() {
        if (lightSensorManager != null) {
            lightSensorManager.start();
        }
    }

    /**
     * Where an analyzed frame's result arrives: beeps and hands it to the callback, unless
     * analysis was switched off.
     */
    public void onAnalyzeResult(AnalyzeResult<T> result) {
        if (!analyzeImage || analyzer == null) {
            return;
        }
        if (beepPlayer != null) {
            beepPlayer.alert();
        }
        if (onScanResultCallback != null) {
            onScanResultCallback.onScanResultCallback(result);
        }
    }

    public boolean isTorchEnabled() {
        return torchEnabled;
    }

    /**
     * Switches the torch of the first back camera that has a flash unit.
     */
    public void enableTorch(boolean torch) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                Boolean flash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK && Boolean.TRUE.equals(flash)) {
                    cameraManager.setTorchMode(cameraId, torch);
                    torchEnabled = torch;
                    return;
                }
            }
            LogUtils.d("no back camera with a flash unit");
        } catch (CameraAccessException e) {
            LogUtils.d("torch: " + e.getMessage());
        }
    }

    /**
     * Stops the light sensor, switches the torch off and closes the beep player.
     */
    public void release() {
        if (lightSensorManager != null) {
            lightSensorManager.stop();
        }
        if (torchEnabled) {
            enableTorch(false);
        }
        if (beepPlayer != null) {
            beepPlayer.close();
        }
    }

    public interface OnScanResultCallback<T> {
        void onScanResultCallback(AnalyzeResult<T> result);

        default void onScanResultFailure() {
        }
    }
}
