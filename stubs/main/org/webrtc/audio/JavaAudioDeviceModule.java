// Stand-in for org.webrtc (the maker's patched WebRTC build, not served by any registry): only the members this project calls.
package org.webrtc.audio;

import android.content.Context;

/**
 * The audio device of the stand-in: it records nothing, so the samples callback is never called.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    private SamplesReadyCallback samplesReadyCallback;

    private JavaAudioDeviceModule(SamplesReadyCallback samplesReadyCallback) {
        this.samplesReadyCallback = samplesReadyCallback;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    @Override
    public void release() {
        samplesReadyCallback = null;
    }

    public static class Builder {
        private SamplesReadyCallback samplesReadyCallback = null;

        private Builder() {
        }

        public Builder setSamplesReadyCallback(SamplesReadyCallback samplesReadyCallback) {
            this.samplesReadyCallback = samplesReadyCallback;
            return this;
        }

        public AudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(samplesReadyCallback);
        }
    }

    /**
     * Recorded samples, 16-bit little-endian PCM.
     */
    public static class AudioSamples {
        private final byte[] data;

        AudioSamples(byte[] data) {
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }
    }

    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }
}
