package com.sydezo.uya.capacitor.common.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;
import android.util.Size;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class ImageUtils {

    private static final String TAG = ImageUtils.class.toString();

    /**
     * Null when the file is missing or not an image.
     */
    public static Bitmap getLocalBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * PNG when destPath ends in ".png", else JPEG at the given quality. A null bitmap is refused
     * with FileNotFoundException, the one failure the caller reports.
     */
    public static void compressBitmap(Bitmap bitmap, String destPath, int quality) throws FileNotFoundException {
        if (bitmap == null) {
            throw new FileNotFoundException("No bitmap to write to " + destPath);
        }
        Bitmap.CompressFormat format = destPath.toLowerCase(Locale.ROOT).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        FileOutputStream out = new FileOutputStream(destPath);
        try {
            bitmap.compress(format, quality, out);
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "compressBitmap " + destPath, e);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                Log.e(TAG, "compressBitmap close", e);
            }
        }
    }

    /**
     * Reads only the bounds; -1 x -1 when the file cannot be decoded.
     */
    public static Size getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new Size(options.outWidth, options.outHeight);
    }

    /**
     * EXIF orientation in degrees: 0, 90, 180 or 270 (0 without EXIF).
     */
    public static int readImageDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.e(TAG, "readImageDegree " + path, e);
            return 0;
        }
    }

    /**
     * The newest image in MediaStore: first = DATE_ADDED in seconds, second = its file path. Null
     * when there is none.
     */
    public static Pair<Long, String> getLatestPhoto(Activity activity) {
        String[] projection = new String[]{MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATA};
        Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            return new Pair<>(dateAdded, path);
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts a new item into MediaStore Images or Video (by mime; Pictures or Movies on Q+),
     * copies the file's bytes into it and returns the new item's file path (null when MediaStore
     * does not tell it).
     */
    public static String saveMediaToMediaStore(Context context, String filePath, String fileName, String mime) throws IOException {
        boolean video = mime.startsWith("video");
        Uri collection = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
        }

        ContentResolver resolver = context.getContentResolver();
        InputStream in = new FileInputStream(filePath); // opened first: a missing file adds no row
        Uri itemUri = resolver.insert(collection, values);
        if (itemUri == null) {
            in.close();
            throw new IOException("MediaStore refused " + fileName);
        }

        try (in; OutputStream out = resolver.openOutputStream(itemUri)) {
            if (out == null) {
                throw new IOException("Cannot write " + itemUri);
            }
            FileUtils.copyStream(in, out);
        }

        Cursor cursor = resolver.query(itemUri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * A blurred copy, in plain Java: the bitmap is shrunk by 4, box-blurred twice in each direction
     * and scaled back to its size.
     */
    public static Bitmap blurBitmap(Bitmap bitmap, Context context) {
        int width = Math.max(1, bitmap.getWidth() / 4);
        int height = Math.max(1, bitmap.getHeight() / 4);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true);

        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        int radius = 6;
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, buffer, width, height, radius, true);
            boxBlur(buffer, pixels, width, height, radius, false);
        }

        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return Bitmap.createScaledBitmap(blurred, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    /**
     * Averages each pixel with its neighbours within radius along rows (horizontal) or columns,
     * channel by channel, clamping at the edges.
     */
    private static void boxBlur(int[] src, int[] dest, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int color = src[horizontal ? line * width + k : k * width + line];
                    a += color >>> 24;
                    r += (color >> 16) & 0xff;
                    g += (color >> 8) & 0xff;
                    b += color & 0xff;
                    count++;
                }
                dest[horizontal ? line * width + i : i * width + line] =
                        ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }
}
