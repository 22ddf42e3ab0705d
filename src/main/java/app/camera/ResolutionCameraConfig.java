/*
 * Computes a target analysis resolution once, at construction. The short side is the screen's
 * short side capped at targetShortSize, and the long side is that value times 4/3 or 16/9,
 * whichever is nearer the screen's ratio, oriented like the screen. Only ImageAnalysis receives
 * it, through setTargetResolution; preview and selector pass through unchanged.
 */
package app.camera;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Size;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;

import java.util.Locale;

import app.util.DebugLog;

/**
 * 使用最接近的适中的宽高比，并且确定尺寸
 */
public abstract class ResolutionCameraConfig extends CameraConfig {
    /**
     * Its width and height order follows the screen's orientation at construction time.
     */
    private Size targetSize;

    public ResolutionCameraConfig(Context context, int targetShortSize) {
        initTargetSize(context, targetShortSize);
    }

    private void initTargetSize(Context context, int targetShortSize) {
        //计算屏幕的宽高比
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        DebugLog.log(String.format(Locale.getDefault(), "displayMetrics: %dx%d", screenWidth, screenHeight));
        // Portrait screens fix the width; other screens, square ones included, take the branch
        // below that fixes the height. Example: 1080x2400 with target 720 has ratio 2.22, nearest
        // 16:9, so the width is 720 and the height is round(720 × 16/9) = 1280.
        if (screenWidth < screenHeight) {
            float actualRatio = (float) screenHeight / screenWidth;
            //width
            int width = Math.min(screenWidth, targetShortSize);
            //对比4:3和16:9这两个宽高比
            //这两个宽高比是CameraX给的建议基准值
            if (Math.abs(actualRatio - 4.0F / 3.0F) < Math.abs(actualRatio - 16.0F / 9.0F)) {
                this.targetSize = new Size(width, Math.round(width * (4.0F / 3.0F)));
            } else {
                this.targetSize = new Size(width, Math.round(width * (16.0F / 9.0F)));
            }
        } else {
            //height
            int height = Math.min(screenHeight, targetShortSize);
            // Example: 2048x1536 with target 1080 has ratio 1.333, nearest 4:3, which gives
            // 1440x1080.
            float actualRatio = (float) screenWidth / screenHeight;
            if (Math.abs(actualRatio - 4.0F / 3.0F) < Math.abs(actualRatio - 16.0F / 9.0F)) {
                this.targetSize = new Size(Math.round(height * (4.0F / 3.0F)), height);
            } else {
                this.targetSize = new Size(Math.round(height * (16.0F / 9.0F)), height);
            }
        }
        DebugLog.log("targetSize: " + this.targetSize);
    }

    @Override
    public Preview buildPreview(Preview.Builder builder) {
        return super.buildPreview(builder);
    }

    @Override
    public ImageAnalysis buildImageAnalysis(ImageAnalysis.Builder builder) {
        builder.setTargetResolution(this.targetSize);
        return super.buildImageAnalysis(builder);
    }

    @Override
    public CameraSelector buildCameraSelector(CameraSelector.Builder builder) {
        return super.buildCameraSelector(builder);
    }
}
