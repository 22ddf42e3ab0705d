/*
 * Encodes text into a square QR bitmap with ZXing, paints the module matrix black on white, and
 * optionally stamps a scaled logo over the centre.
 */
package qrcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class QrCodeGenerator {

    private static final String TAG = QrCodeGenerator.class.toString();

    /**
     * A heightPix x heightPix QR code, black on white, error correction H, margin 1. A logo, when
     * given, is scaled to ratio x the width and drawn in the centre. Null when encoding fails (for
     * example empty content).
     */
    public static Bitmap createQrCode(String content, int heightPix, Bitmap logo, float ratio) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // Level H is ZXing's highest error correction, which keeps the code readable when a logo
        // hides its centre.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 1);

        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, heightPix, heightPix, hints);
        } catch (WriterException | IllegalArgumentException e) {
            Log.e(TAG, "createQrCode", e);
            return null;
        }

        // QRCodeWriter may return a matrix larger than heightPix when the code needs more pixels,
        // so the bitmap uses the matrix size.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        if (logo != null) {
            int logoWidth = Math.max(1, (int) (width * ratio));
            // Keeps the logo's aspect ratio: width 400 and ratio 0.2 give 80 wide; a 200 x 100
            // logo becomes 80 x 40, drawn at (160, 180).
            int logoHeight = Math.max(1, logoWidth * logo.getHeight() / Math.max(1, logo.getWidth()));
            Bitmap scaledLogo = Bitmap.createScaledBitmap(logo, logoWidth, logoHeight, true);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(scaledLogo, (width - logoWidth) / 2f, (height - logoHeight) / 2f, null);
        }
        return bitmap;
    }
}
