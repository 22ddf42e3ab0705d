// Stand-in for ZXingLite / camera-scan (com.king.zxing, com.king.camera.scan; not served by any registry): only the members this project calls.
package com.king.zxing.util;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.king.zxing.DecodeFormatManager;

public final class CodeUtils {

    private CodeUtils() {
    }

    /**
     * Decodes a QR code in the bitmap with zxing: hybrid then global-histogram binarizer, each on
     * the image, its inverse, and the image turned 90 degrees. The text, or null when none is found.
     */
    public static String parseQRCode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        Result result = decode(new RGBLuminanceSource(width, height, pixels));
        if (result == null) {
            // Turned 90 degrees clockwise: (x, y) goes to (height - 1 - y, x).
            int[] rotated = new int[pixels.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    rotated[x * height + (height - 1 - y)] = pixels[y * width + x];
                }
            }
            result = decode(new RGBLuminanceSource(height, width, rotated));
        }
        return result != null ? result.getText() : null;
    }

    private static Result decode(LuminanceSource source) {
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(DecodeFormatManager.QR_CODE_HINTS);
        for (LuminanceSource candidate : new LuminanceSource[]{source, source.invert()}) {
            BinaryBitmap[] bitmaps = {
                    new BinaryBitmap(new HybridBinarizer(candidate)),
                    new BinaryBitmap(new GlobalHistogramBinarizer(candidate))
            };
            for (BinaryBitmap binaryBitmap : bitmaps) {
                try {
                    return reader.decodeWithState(binaryBitmap);
                } catch (NotFoundException e) {
                    // try the next binarizer or source
                } finally {
                    reader.reset();
                }
            }
        }
        return null;
    }
}
