package app.sensor;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.king.camera.scan.R;

import java.io.Closeable;

import log.DebugLog;

/**
 * Plays a short beep from a raw resource and/or vibrates for 200 ms on each alert call. Both
 * outputs start disabled and are switched on by their setters. The constructor prepares the player
 * and fetches the vibrator. On a playback error, onError releases and rebuilds the player; close
 * releases it, after which alert plays no sound. Player access is synchronized on the instance, so
 * these steps never interleave with alert.
 */
public final class BeepPlayer implements MediaPlayer.OnErrorListener, Closeable {
    private MediaPlayer mediaPlayer;
    private final Context context;
    private Vibrator vibrator;
    private boolean soundEnabled;
    private boolean vibrateEnabled;
    public BeepPlayer(Context context) {
        this.context = context;
        this.mediaPlayer = null;
        this.initialize();
    }

    /**
     * Returns a prepared player, or null when opening, loading or preparing fails. In the failure
     * case the half-built player is released so it holds no native resources.
     */
    private MediaPlayer createPlayer(Context mContext) {
        MediaPlayer player = new MediaPlayer();
        try {
            // The player keeps its own reference once setDataSource returns, so the descriptor is closed.
            try (AssetFileDescriptor file = mContext.getResources().openRawResourceFd(R.raw.camera_scan_beep)) {
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            }
            player.setOnErrorListener(this);
            player.setLooping(false);
            player.prepare();
            return player;
        } catch (Exception e) {
            DebugLog.warn(e);
            player.release();
            return null;
        }
    }

    /**
     * Fills in only what is missing, so calling it again after close rebuilds just the player.
     */
    private synchronized void initialize() {
        if (mediaPlayer == null) {
            mediaPlayer = createPlayer(context);
        }
        if (vibrator == null) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    @Override
    public synchronized void close() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            DebugLog.error(e);
        }
    }


    /**
     * With no player, sound is skipped while vibration still follows its own flag.
     */
    public  synchronized void alert() {
        if (this.soundEnabled && this.mediaPlayer != null) {
            this.mediaPlayer.start();
        }
        if (this.vibrateEnabled && this.vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // API 26及以上使用 VibrationEffect
                vibrator.vibrate(
                    VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE)
                );
            } else {
                // API 25及以下使用旧方法
                vibrator.vibrate(200);
            }
        }
    }


    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        close();
        initialize();
        return true;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public void setVibrateEnabled(boolean vibrateEnabled) {
        this.vibrateEnabled = vibrateEnabled;
    }
}
