/*
 * Picks the configuration from the screen's shorter side: above 720 pixels a fixed-resolution
 * config, otherwise an aspect-ratio config, each as an anonymous subclass that adds the lens
 * requirement to the camera selector.
 */
package app.camera;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.camera.core.CameraSelector;

public abstract class CameraConfigFactory {
    public static CameraConfig createCameraConfig(Context context, int lensFacing) {
        //计算屏幕尺寸
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // Examples: a shorter side of 1080 keeps 720, since only sizes above 1080 switch to 1080;
        // 1440 gives 1080; 720 or less takes the aspect-ratio branch.
        int targetSize = 720;
        //如果屏幕宽度大于720就使用ResolutionCameraConfig
        if (width > targetSize) {
            //屏幕宽度大于1080则将目标尺寸设为1080
            if (width > 1080) {
                targetSize = 1080;
            }
            return new ResolutionCameraConfig(context, targetSize) {
                @Override
                public CameraSelector buildCameraSelector(CameraSelector.Builder builder) {
                    // A negative lensFacing leaves the selector without a lens requirement.
                    if (lensFacing >= 0) {
                        builder.requireLensFacing(lensFacing);
                    }
                    return super.buildCameraSelector(builder);
                }
            };
        } else {
            return new AspectRatioCameraConfig(context) {
                @Override
                public CameraSelector buildCameraSelector(CameraSelector.Builder builder) {
                    if (lensFacing >= 0) {
                        builder.requireLensFacing(lensFacing);
                    }
                    return super.buildCameraSelector(builder);
                }
            };
        }
    }
}
