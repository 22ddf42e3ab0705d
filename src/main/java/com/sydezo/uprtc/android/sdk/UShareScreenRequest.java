/*
 * Keeps the screen-share parameters while the user is asked for screen-capture permission, then
 * hands them to the client once the permission result arrives. The host activity forwards its
 * onActivityResult here, and the request code is checked against the client's capture request
 * code. The optional state listener hears DENIED or GRANTED, and on success the result intent goes
 * to client.shareScreen with the stored codec, options, encodings and notification. The integer
 * constants are the state codes defined for that listener.
 */
package com.sydezo.uprtc.android.sdk;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.sydezo.uprtc.android.sdk.model.URtpEncodingParameters;
import com.sydezo.uprtc.android.sdk.utils.ULog;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class UShareScreenRequest {
    private static final String tag = UShareScreenRequest.class.toString();
    private final Context context;
    private final UPRTCClient client;
    private final String codec;
    private final String codecOptions;
    private final ArrayList<URtpEncodingParameters> encodings;
    private final UShareScreenOptions options;
    private final Notification notification;
    /**
     * Optional; when it is null, the permission outcome is reported only through the return value
     * of onActivityResult.
     */
    private UShareScreenStateListener stateListener;
    /**
     * init ShareScreen
     */
    public static final int U_SHARE_SCREEN_INIT = 0;
    /**
     * NO permission
     */
    public static final int U_SHARE_SCREEN_DENIED = 1;
    /**
     * Have allowed screen cap permissions
     */
    public static final int U_SHARE_SCREEN_GRANTED = 2;
    /**
     * startForegroundService Starting
     */
    public static final int U_SHARE_SCREEN_SERVICE_STARTING = 3;
    /**
     * Success in starting startForegroundService
     */
    public static final int U_SHARE_SCREEN_SERVICE_SUCCESS = 4;
    /**
     * Start casting
     */
    public static final int U_SHARE_SCREEN_STARTING = 5;
    /**
     * Cast screen success
     */
    public static final int U_SHARE_SCREEN_SUCCESS = 6;
    /**
     * Cast screen error
     */
    public static final int U_SHARE_SCREEN_ERROR = 7;

    /**
     * The last value in the state sequence, listed with the others in the listener's
     * documentation.
     */
    public static final  int U_SHARE_SCREEN_END = 8;

    /**
     * Package-private, so requests are built inside the SDK package. The listener starts unset and
     * must be attached with setStateListener before the result arrives to hear DENIED or GRANTED.
     */
    UShareScreenRequest(Context context, UPRTCClient client, UShareScreenOptions options, Notification notification, String codec, String codecOptions, ArrayList<URtpEncodingParameters> encodings) {
        this.client = client;
        this.context = context;
        this.codec = codec;
        this.codecOptions = codecOptions;
        this.encodings = encodings;
        this.notification = notification;
        this.options = options;
        this.stateListener = null;
    }


    /**
     * on Activity Result call this func
     *
     * @param requestCode requestCode
     * @param resultCode  resultCode
     * @param data        data
     *                    return value :
     *                    -1 permission denied
     *                    0  param requestCode error
     *                    1  RESULT_OK
     */
    public int onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other requests return 0 with no side effects, so the activity can pass every
        // result through here.
        if (requestCode != UPRTCClient.CAPTURE_PERMISSION_REQUEST_CODE) return 0;
        // Any code other than RESULT_OK, including a cancelled dialog, counts as denied.
        if (resultCode != Activity.RESULT_OK) {
            ULog.e(tag, "User didn't give permission to capture the screen.");
            if (stateListener != null) {
                stateListener.onSharingScreen(U_SHARE_SCREEN_DENIED);
            }
            return -1;
        }

        if (stateListener != null) {
            stateListener.onSharingScreen(U_SHARE_SCREEN_GRANTED);
        }

        // The granted result intent is passed on together with the same listener and all the
        // settings stored at construction.
        client.shareScreen(context, data, options, stateListener, notification, codec, codecOptions, encodings);
        return 1;
    }

    /**
     * Replaces any earlier listener; passing null turns these notifications off.
     */
    public void setStateListener(UShareScreenStateListener stateListener) {
        this.stateListener = stateListener;
    }

    public interface UShareScreenStateListener {
        /**
         * @param state one of {@link UShareScreenRequest#U_SHARE_SCREEN_INIT},{@link UShareScreenRequest#U_SHARE_SCREEN_DENIED},{@link UShareScreenRequest#U_SHARE_SCREEN_GRANTED},
         * {@link UShareScreenRequest#U_SHARE_SCREEN_SERVICE_STARTING},{@link UShareScreenRequest#U_SHARE_SCREEN_SERVICE_SUCCESS},{@link UShareScreenRequest#U_SHARE_SCREEN_STARTING}
         *                 {@link UShareScreenRequest#U_SHARE_SCREEN_SUCCESS},{@link UShareScreenRequest#U_SHARE_SCREEN_ERROR},{@link UShareScreenRequest#U_SHARE_SCREEN_END}
         */
        void onSharingScreen(int state);
    }
}
