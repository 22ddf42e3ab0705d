package app.call2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.call.CallClient;
import com.sydezo.uya.capacitor.uprtc.plugin.R;
import com.sydezo.uya.capacitor.uprtc.plugin.model.AvatarFile;
import com.getcapacitor.JSObject;

abstract public class AvatarLoader {
    private static final String TAG = AvatarLoader.class.toString();
    public static String userId = "";



    /**
     * On failure nothing changes, so the image shown earlier stays.
     */
    private static void onAvatarDownloaded(Context context, ImageView imageView, boolean rounded, AvatarFile file, JSObject res, boolean success) {
        if (success) {
            Log.d(TAG, "download avatar success");
            showAvatar(context, imageView, rounded, file.getPath());
        }
    }

    /**
     * A null or empty path, or a file that does not decode, draws the default vector avatar at its
     * intrinsic size.
     */
    private static void showAvatar(Context context, ImageView imageView, boolean rounded, String path) {
        Bitmap bitmap = null;
        if (path != null && !path.isEmpty()) {
            bitmap = BitmapFactory.decodeFile(path);
        }
        if (bitmap == null) {
            VectorDrawableCompat defaultDrawable = VectorDrawableCompat.create(context.getResources(), R.drawable.defaultavatar, null);
            bitmap = Bitmap.createBitmap(defaultDrawable.getIntrinsicWidth(), defaultDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            defaultDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            defaultDrawable.draw(canvas);
        }
        RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        if (rounded) {
            // Radius is a tenth of the width, with integer division first: 200 px gives 20, 95 px
            // gives 9.
            roundedDrawable.setCornerRadius(bitmap.getWidth() / 10);
        }
        // Smooths the edges of the rounded corners.
        roundedDrawable.setAntiAlias(true);
        imageView.setImageDrawable(roundedDrawable);
    }

    public static void loadAvatar(Context context, AvatarFile avatarFile, ImageView imageView, boolean rounded, CallClient callClient) {
        String path = null;
        if (avatarFile.isExists()) {
            path = avatarFile.getPath();
        }
        // Always shows something right away, the stored file or the default avatar. A download
        // starts only when the file is non-empty, missing locally and a call client is given. It
        // saves to the same path, and on success the view is redrawn from that path.
        showAvatar(context, imageView, rounded, path);
        if (!avatarFile.isEmpty() && !avatarFile.isExists() && callClient != null) {
            Log.d(TAG, "download avatar");
            callClient.downloadAvatar(
                    avatarFile.getFileName(),
                    avatarFile.getPath(),
                    (res, success) -> onAvatarDownloaded(context, imageView, rounded, avatarFile, res, success)
            );
        }
    }
}
