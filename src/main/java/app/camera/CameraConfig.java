/*
 * Base CameraX configuration whose build methods simply build the given builders; subclasses set
 * options on a builder first, then call super.
 */
package app.camera;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;

public abstract class CameraConfig {
    public Preview buildPreview(Preview.Builder builder) {
        return builder.build();
    }

    public ImageAnalysis buildImageAnalysis(ImageAnalysis.Builder builder) {
        return builder.build();
    }

    public CameraSelector buildCameraSelector(CameraSelector.Builder builder) {
        return builder.build();
    }
}
