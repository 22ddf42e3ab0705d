/*
 * Chooses between CameraX's 4:3 and 16:9 aspect ratios once, at construction, from the screen
 * size, and applies the choice only to image analysis; preview and camera selection pass through
 * to the base class unchanged.
 */
package app.camera;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;

import java.util.Locale;

import app.util.DebugLog;

/**
 * 使用手机最接近的宽高比
 */
public abstract class AspectRatioCameraConfig extends CameraConfig {
    private int aspectRatio;

    public AspectRatioCameraConfig(Context context) {
        initAspectRatio(context);
    }

    private void initAspectRatio(Context context) {
        //计算屏幕的宽高比
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        DebugLog.log(String.format(Locale.getDefault(), "displayMetrics: %dx%d", width, height));
        // Long side over short side, so orientation does not matter. For example, 1080x2340 gives
        // 2.167, which is 0.833 from 4:3 but 0.389 from 16:9, so 16:9 is chosen; a tie also goes
        // to 16:9 because the comparison below is strict.
        float screenRatio = (float) Math.max(width, height) / Math.min(width, height);
        //对比4:3和16:9这两个宽高比
        //这两个宽高比是CameraX给的建议基准值
        if (Math.abs(screenRatio - 4.0F / 3.0F) < Math.abs(screenRatio - 16.0F / 9.0F)) {
            this.aspectRatio = AspectRatio.RATIO_4_3;
        } else {
            this.aspectRatio = AspectRatio.RATIO_16_9;
        }
        DebugLog.log("aspectRatio: " + this.aspectRatio);
    }

    @Override
    public Preview buildPreview(Preview.Builder builder) {
        return super.buildPreview(builder);
    }

    @Override
    public ImageAnalysis buildImageAnalysis(ImageAnalysis.Builder builder) {
        builder.setTargetAspectRatio(this.aspectRatio);
        return super.buildImageAnalysis(builder);
    }

    @Override
    public CameraSelector buildCameraSelector(CameraSelector.Builder builder) {
        return super.buildCameraSelector(builder);
    }
}
