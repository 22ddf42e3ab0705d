/*
 * Controls the screen and audio route while audio plays. start records the context, checks for a
 * wired headset, creates a wake lock and registers a headset broadcast receiver. In call mode it
 * also listens to the proximity sensor: when something is near, the speaker is switched off and
 * the screen blanked, and both are restored when it moves away, unless a headset is connected. The
 * inner receiver keeps isHeadsetConnect current and notifies the headset listener on each change.
 * stop releases the lock and unregisters the sensor and receiver, which lets start run again.
 */
package com.sydezo.uya.capacitor.common;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import com.sydezo.uya.capacitor.common.utils.DeviceUtils;

public class AudioPlayProximitySensor implements SensorEventListener {

    private static final String tag = AudioPlayProximitySensor.class.toString();

    /**
     * True only when start ran in call mode; it tells stop whether a sensor listener must be
     * unregistered.
     */
    private boolean sensorEnable = false;
    private Context context;
    private boolean audioCall;
    /**
     * Non-null only between start and stop, so start also uses it as its "already started" marker.
     */
    private PowerManager.WakeLock mScreenWakeLock;
    private HeadsetReceiver mReceiver;
    private boolean isHeadsetConnect = false;
    /**
     * Holds the last proximity state so each near or far transition is acted on once rather than
     * on every repeated reading.
     */
    private boolean isFarToFace = true;
    private LoudspeakerListener mLoudspeakerListener;
    private HeadsetListener mHeadsetListener;
    private String msgId;

    public AudioPlayProximitySensor() {
        mScreenWakeLock = null;
        mLoudspeakerListener = null;
        mHeadsetListener = null;
        msgId = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // While a headset is connected, proximity readings are ignored and isFarToFace is not
        // updated, so the speaker and screen stay as they were.
        if (isHeadsetConnect) {
            return;
        }
        if (event.values != null) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_PROXIMITY:
                    // A reading of exactly 0.0 counts as near. For readings 5.0, 0.0, 0.0, 5.0:
                    // the first 0.0 turns the speaker off and acquires the lock, the second is
                    // skipped because isFarToFace is already false, and 5.0 reverses both.
                    if (event.values[0] == 0.0 && isFarToFace) {
                        isFarToFace = false;
                        if (audioCall) {
                            DeviceUtils.switchSpeaker(context, false);
                            if (mLoudspeakerListener != null) {
                                mLoudspeakerListener.onLoudspeakerEnable(false);
                            }
                        }
                        // In call mode this is a proximity screen-off lock, so holding it lets the
                        // system blank the screen while something is near.
                        if (mScreenWakeLock != null) {
                            mScreenWakeLock.acquire();
                        }
                    }
                    if (event.values[0] > 0.0 && !isFarToFace) {
                        isFarToFace = true;
                        if (audioCall) {
                            DeviceUtils.switchSpeaker(context, true);
                            if (mLoudspeakerListener != null) {
                                mLoudspeakerListener.onLoudspeakerEnable(true);
                            }
                        }
                        if (mScreenWakeLock != null) {
                            // The lock is not reference counted (set in start), so a single
                            // release undoes any number of earlier acquires.
                            mScreenWakeLock.release();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Returns the current headset state so the caller can set its initial state; later changes
     * arrive through the listener.
     */
    public boolean setHeadsetListener(HeadsetListener listener) {
        mHeadsetListener = listener;
        return isHeadsetConnect;
    }

    public void start(Context activity, boolean audioCall) {
        // A second start before stop is ignored, keeping the first context and mode.
        if (mScreenWakeLock != null) {
            return;
        }
        context = activity;
        this.audioCall = audioCall;
        //检查是否有外接耳机
        isHeadsetConnect = DeviceUtils.checkIsWired(activity);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // In call mode the proximity lock is only created here and is toggled later by
        // onSensorChanged. Otherwise a partial wake lock is acquired at once and held until stop.
        if (audioCall) {
            sensorEnable = true;
            SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
            Sensor mProximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            sensorManager.registerListener(this, mProximitySensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
            mScreenWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, tag);
            mScreenWakeLock.setReferenceCounted(false);
        } else {
            mScreenWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
            mScreenWakeLock.acquire();
        }
        mReceiver = new HeadsetReceiver();
        IntentFilter filter = new IntentFilter();
        // 意图过滤
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // Bluetooth headset and A2DP connection changes also count as a headset, so connecting
        // either also suspends proximity switching.
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);

        // 注册广播接受者
        activity.registerReceiver(mReceiver, filter);
    }


    public void stop() {
        // The isHeld check is needed because in call mode the lock may never have been acquired,
        // or may already have been released by the sensor callback.
        if (mScreenWakeLock != null && mScreenWakeLock.isHeld()) {
            mScreenWakeLock.release();
        }
        // 不在监听传感器
        if (sensorEnable) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(this);
        }
        // The receiver was registered on the stored context in start, so it is unregistered from
        // that same context.
        if (mReceiver != null) {
            // 将广播接受者移除
            context.unregisterReceiver(mReceiver);
        }
        context = null;
        // Clearing the lock lets a later start run again instead of returning early.
        mScreenWakeLock = null;
    }

    class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // The previous value is kept so the listener fires only when the state actually
            // changes.
            boolean headsetStatus = isHeadsetConnect;
            switch (action) {
                case Intent.ACTION_HEADSET_PLUG: {
                    // For the wired plug broadcast, "state" 1 means plugged and 0 unplugged; any
                    // other value, including the -1 default, leaves the flag unchanged.
                    int state = intent.getIntExtra("state", -1);
                    if (state == 1) {
                        isHeadsetConnect = true;
                    } else if (state == 0) {
                        isHeadsetConnect = false;
                    }
                    break;
                }
                case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
                    // Any Bluetooth state other than connected, such as connecting or
                    // disconnecting, sets the flag to false. Each broadcast overwrites the one
                    // shared flag whatever the previous source was.
                    isHeadsetConnect = (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothHeadset.STATE_CONNECTED);
                    break;
                case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                    isHeadsetConnect = (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothA2dp.STATE_CONNECTED);
                    break;
            }
            if (headsetStatus != isHeadsetConnect && mHeadsetListener != null) {
                mHeadsetListener.onHeadsetEnable(isHeadsetConnect);
            }
        }
    }

    public void setLoudspeakerListener(LoudspeakerListener mLoudspeakerListener) {
        this.mLoudspeakerListener = mLoudspeakerListener;
    }

    public interface LoudspeakerListener {
        void onLoudspeakerEnable(boolean enable);
    }

    public interface HeadsetListener {
        void onHeadsetEnable(boolean enable);
    }

    public boolean isHeadsetConnect() {
        return isHeadsetConnect;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
}
