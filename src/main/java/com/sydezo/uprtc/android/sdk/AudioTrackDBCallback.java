/*
 * Declares one callback, invoked from native code, that receives an int db value.
 */
package com.sydezo.uprtc.android.sdk;

import org.webrtc.CalledByNative;

interface AudioTrackDBCallback {

    @CalledByNative
    public void onAudioTrackDB(int db);
}
