/*
 * Plays call-related sounds using static shared state: a MediaPlayer for a bundled raw resource,
 * the default ringtone replayed on a timer, and a repeating vibration. playMedia creates the
 * player once and stopDudu releases it; playRingAndVibrator starts ringing and vibration according
 * to the ringer mode, and stopRingAndVibrator tears down the timer, ringtone and vibrator. Each
 * resource is created only while its field is null, so a start call made before the matching stop
 * reuses the existing object.
 */
package com.sydezo.uya.capacitor.common.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class CallSoundUtils {

    private static final String tag = CallSoundUtils.class.toString();
    private static MediaPlayer mMediaPlayer = null;
    private static Ringtone mRingtone = null;
    private static Timer mRingTimer = null;
    private static Vibrator mVibrator = null;


    /**
     * Returns early when a player already exists, so a different resource passed on a later call
     * is not loaded until stopDudu clears the field.
     */
    private static void createPlayer(Context context, int res) {
        if (mMediaPlayer != null) {
            Log.w(tag, "media player has been created ");
            return;
        }

        AssetFileDescriptor assetFileDescriptor = context.getResources().openRawResourceFd(res);
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        try {
            // The descriptor's offset and length are passed because a raw resource is opened as a
            // slice of the APK file. Preparation is synchronous, and any failure is only printed
            // while the player object is kept.
            mMediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                    assetFileDescriptor.getStartOffset(),
                    assetFileDescriptor.getLength());
            assetFileDescriptor.close();
            mMediaPlayer.prepare();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    public static void playMedia(Context context, int res, boolean isLooping, MediaPlayer.OnCompletionListener listener) {
        createPlayer(context, res);
        mMediaPlayer.setVolume(0.5f, 0.5f);
        if (mMediaPlayer == null) {
            Log.e(tag, "create media player error!");
            return;
        }
        // The listener and looping flag are applied on every call, including when createPlayer
        // reused an existing player.
        mMediaPlayer.setOnCompletionListener(listener);
        mMediaPlayer.setLooping(isLooping);
        mMediaPlayer.start();

    }

    /**
     * Fetches the default ringtone only once; a second call while it exists plays the same
     * Ringtone again. ringTimeTask then keeps restarting it.
     */
    private static void playRing(Context context) {
        if (mRingtone == null) {
            mRingtone = RingtoneManager.getRingtone(context, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        } else {
            Log.e(tag, "ringtone has been created");
        }
        if (mRingtone != null) {
            try {
                mRingtone.play();
                ringTimeTask();
            } catch (NullPointerException e) {
                Log.e(tag, "Ringtone Exception");
            }
        }

    }

    public static void playRingAndVibrator(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        Log.d(tag, "ringerMode:" + ringerMode);
        // Silent mode skips both sound and vibration. Vibrate mode reaches only playVibrator.
        // Normal mode turns the speakerphone on and rings, then also vibrates.
        if (ringerMode == AudioManager.RINGER_MODE_SILENT) return;
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            audioManager.setSpeakerphoneOn(true);

            playRing(context);
        }
        playVibrator(context);


    }

    private static void playVibrator(Context context) {
        if (mVibrator == null) {
            mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        // With repeat index 0 the pattern loops from its start: wait 2000 ms, vibrate 2000 ms, and
        // so on until stopRingAndVibrator cancels it.
        long[] pattern = {2000, 2000};
        mVibrator.vibrate(pattern, 0);
    }

    /**
     * Runs on the timer's thread and restarts the ringtone whenever it finds it stopped, which
     * gives repeated ringing.
     */
    private static class RingRepalyTask extends TimerTask {
        @Override
        public void run() {
            // Under the lock stopRingAndVibrator holds, so the ringtone is not nulled or stopped
            // between the check and the replay.
            synchronized (CallSoundUtils.class) {
                if (mRingtone != null && !mRingtone.isPlaying()) {
                    try {
                        mRingtone.play();
                    } catch (NullPointerException e) {
                        Log.e(tag, "Ringtone Exception");
                    }
                }
            }
        }
    }

    /**
     * Stops and releases the shared player, then clears the field so the next playMedia creates a
     * new one.
     */
    public static void stopDudu() {
        if (mMediaPlayer == null) return;
        mMediaPlayer.stop();
        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    public static synchronized void stopRingAndVibrator() {
        if (mRingTimer != null) {
            // The timer is cancelled before the ringtone is stopped, so no further replay is
            // scheduled. Nulling each field lets the next playRingAndVibrator build new objects.
            mRingTimer.cancel();
            mRingTimer = null;
        }
        if (mRingtone != null) {
            mRingtone.stop();
            mRingtone = null;
        }
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }

    }

    /**
     * Only one timer exists at a time. The task runs at once and then every 3000 ms, for example
     * at 0, 3 and 6 seconds.
     */
    private static void ringTimeTask() {
        if (mRingTimer != null) return;
        mRingTimer = new Timer();
        RingRepalyTask task = new RingRepalyTask();
        mRingTimer.schedule(task, 0, 3 * 1000);
    }

}
