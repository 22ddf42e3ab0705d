// Stand-in for org.webrtc (the maker's patched WebRTC build, not served by any registry): only the members this project calls.
package org.webrtc.audio;

public interface AudioDeviceModule {
    /**
     * Hands out a reference to the module (the factory takes one); each holder drops it with release().
     */
    long getNativeAudioDeviceModulePointer();

    void release();
}
