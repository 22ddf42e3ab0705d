/*
 * Receives the unwrapped data and a response-arrived flag from CallClient requests.
 */
package app.call;

import com.getcapacitor.JSObject;

public interface ResponseCallback {
    void onResult(JSObject ret, boolean status);
}
