/*
 * A static hook taking a listener and a lux value; its body does nothing.
 */
package app.sensor;

public abstract class LightSensorListenerKt {
    public static void onLightChanged(LightSensorManager.LightSensorListener lightSensorListener, float value) {
    }
}
