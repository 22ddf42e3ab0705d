/*
 * Static file helpers for plain paths and content URIs: copying bytes, reading a picked document's
 * name and size, opening a file in another app and guessing MIME types. The copying in write and
 * copyFile goes through copyStream, which only copies and flushes, so callers open and close the
 * streams.
 */
package com.sydezo.uya.capacitor.common.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.sydezo.uya.capacitor.common.model.PickFileInfoModel;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class FileUtils {

    private static final String TAG = FileUtils.class.toString();

    /**
     * Copies src from byte offset into out and closes both. A missing src throws; a failure while
     * copying is logged.
     */
    public static void write(File src, int offset, OutputStream out) throws FileNotFoundException {
        InputStream in = null;
        try {
            in = new FileInputStream(src);
            // InputStream.skip may skip fewer bytes than asked, so it loops: offset 20000 could go
            // as 8192 then 11808; a zero or negative return ends the loop so it cannot spin
            // forever.
            long toSkip = offset;
            while (toSkip > 0) {
                long skipped = in.skip(toSkip);
                if (skipped <= 0) {
                    break;
                }
                toSkip -= skipped;
            }
            copyStream(in, out);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            Log.e(TAG, "write " + src, e);
        } finally {
            // Runs on every path, the rethrow included; close logs its own failures, so a failed
            // close of in still lets out be closed.
            close(in);
            close(out);
        }
    }

    /**
     * Name and size from the provider's OpenableColumns; path is the URI string itself. Null when
     * the provider returns no row.
     */
    public static PickFileInfoModel getFileInfo(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            PickFileInfoModel info = new PickFileInfoModel();
            info.setPath(uri.toString());
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            // getColumnIndex returns -1 when the provider lacks the column, which leaves the field
            // unset instead of throwing.
            if (nameIndex >= 0) {
                info.setFileName(cursor.getString(nameIndex));
            }
            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            // A provider may report SIZE as null when it is unknown, and that case leaves the size
            // unset.
            if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                info.setFileSize(cursor.getLong(sizeIndex));
            }
            return info;
        } finally {
            cursor.close();
        }
    }

    /**
     * Opens the file in another app. An empty mimeType is derived from the extension. The file
     * URI is allowed because CommonPlugin.load() clears the VmPolicy.
     */
    public static void openFile(Context context, String filePath, String mimeType) {
        Uri uri = filePath.startsWith("file://") ? Uri.parse(filePath) : Uri.fromFile(new File(filePath));
        if (mimeType == null || mimeType.isEmpty()) {
            mimeType = getMimeType(filePath);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // NEW_TASK lets a non-Activity context start the viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * src is a content:// URI or a file path; the parent folders of dest are created.
     */
    public static void copyFile(Context context, String src, String dest) throws IOException {
        InputStream in = src.startsWith("content://")
                ? context.getContentResolver().openInputStream(Uri.parse(src))
                : new FileInputStream(src);
        try {
            File destFile = new File(dest);
            File parent = destFile.getParentFile();
            // Only a missing parent is created; a bare file name has no parent and skips mkdirs.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // out is closed by try-with-resources and in by the outer finally, so both close even
            // when copying throws.
            try (OutputStream out = new FileOutputStream(destFile)) {
                copyStream(in, out);
            }
        } finally {
            close(in);
        }
    }

    /**
     * By extension; "application/octet-stream" when unknown. Never null.
     */
    public static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            String type = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (type != null) {
                return type;
            }
        }
        return "application/octet-stream";
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Package-private so ImageUtils can share it; reads 8 KiB chunks until end of stream, then
     * flushes without closing either stream.
     */
    static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }

    /**
     * Logs instead of throwing, so a close in a finally neither masks an earlier exception nor
     * skips the next close.
     */
    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e(TAG, "close", e);
            }
        }
    }
}
