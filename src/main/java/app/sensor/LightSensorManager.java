/*
 * Turns ambient light sensor readings into lux callbacks for one listener. After start registers
 * for the default light sensor, a reading that comes at least 200 ms after the last accepted one
 * goes to onLightChanged. Readings at or below 45, or at or above 100, also trigger onThreshold
 * with a dark or bright flag. setEnabled(false) drops readings without moving the throttle clock.
 */
package app.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class LightSensorManager implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor lightSensor;
    private LightSensorListener listener;
    private float lowThreshold = 45; // 低于此值为黑暗
    private float highThreshold = 100; // 高于此值为明亮
    private long lastEventTime;
    private boolean enabled;

    public LightSensorManager(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The lookup gives null on devices without a light sensor, and start and stop then do
        // nothing.
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        enabled = true;
    }

    public void start() {
        if (sensorManager != null && lightSensor != null) {
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }


    public void stop() {
        if (sensorManager != null && lightSensor != null) {
            sensorManager.unregisterListener(this);
        }
    }

    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!this.enabled) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        // lastEventTime starts at zero, so the first reading passes. A reading 150 ms after the
        // last accepted one is dropped.
        if ((currentTime - lastEventTime) < 200) {
            return;
        }
        lastEventTime = currentTime;
        if (listener != null) {
            float lux = event.values[0];
            listener.onLightChanged(lux);
            // Values between the thresholds, such as 70, raise no threshold event, so a reading
            // near one edge does not flip between dark and bright.
            if (lux <= lowThreshold) {
                listener.onThreshold(true,lux);
            } else if (lux >= highThreshold) {
                listener.onThreshold(false,lux);
            }
        }
    }

    public void setOnLightSensorEventListener(LightSensorListener listener) {
        this.listener = listener;
    }

    public interface LightSensorListener {
        void onLightChanged(float lux);

        void onThreshold(boolean isDark,float lux);
    }
}
