// Stand-in for org.webrtc (the maker's patched WebRTC build, not served by any registry): only the members this project calls.
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.AudioDeviceModule;

/**
 * Makes sources and tracks; every track gets a handle in RTCUtils' registry. Nothing is loaded;
 * the only media is the audio device's recording, which runs while the factory holds it.
 */
public class PeerConnectionFactory {
    private static volatile boolean initialized = false;
    private static long lastNativeFactory = 0;
    private long nativeFactory;
    private AudioDeviceModule audioDeviceModule;

    public static class InitializationOptions {
        final Context applicationContext;
        final String fieldTrials;
        final boolean enableInternalTracer;

        private InitializationOptions(Context applicationContext, String fieldTrials, boolean enableInternalTracer) {
            this.applicationContext = applicationContext;
            this.fieldTrials = fieldTrials;
            this.enableInternalTracer = enableInternalTracer;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private String fieldTrials = "";
            private boolean enableInternalTracer = false;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                this.enableInternalTracer = enableInternalTracer;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext, fieldTrials, enableInternalTracer);
            }
        }
    }

    public static class Options {
    }

    public static class Builder {
        private Options options = null;
        private AudioDeviceModule audioDeviceModule = null;
        private VideoEncoderFactory videoEncoderFactory = null;
        private VideoDecoderFactory videoDecoderFactory = null;

        private Builder() {
        }

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        /**
         * @throws IllegalStateException before PeerConnectionFactory.initialize
         */
        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            }
            // Options and the codec factories set on this builder are dropped, and only the audio
            // device reaches the factory, whereas WebRTC passes them all to the native factory.
            return new PeerConnectionFactory(audioDeviceModule);
        }
    }

    /**
     * Holds the audio device (so it records) until dispose.
     */
    private PeerConnectionFactory(AudioDeviceModule audioDeviceModule) {
        this.audioDeviceModule = audioDeviceModule;
        if (audioDeviceModule != null) {
            audioDeviceModule.getNativeAudioDeviceModulePointer();
        }
        synchronized (PeerConnectionFactory.class) {
            // The handle is a counter starting at 1, not a native pointer as in WebRTC.
            nativeFactory = ++lastNativeFactory;
        }
    }

    /**
     * Loads nothing: the stand-in has no native library.
     */
    public static void initialize(InitializationOptions options) {
        // Field trials and the tracer flag are ignored, whereas WebRTC applies them here.
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        AudioTrack track = new AudioTrack(id);
        RTCUtils.register(track);
        return track;
    }

    public VideoSource createVideoSource(boolean isScreencast, boolean alignTimestamps) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id);
        source.addTrack(track);
        RTCUtils.register(track);
        return track;
    }

    public void dispose() {
        // Calling dispose twice, or creating sources and tracks after it, raises no error here,
        // unlike WebRTC, which throws IllegalStateException.
        nativeFactory = 0;
        if (audioDeviceModule != null) {
            audioDeviceModule.release();
            audioDeviceModule = null;
        }
    }

    /**
     * A non-zero handle of this factory, 0 after dispose.
     */
    public long getNativePeerConnectionFactory() {
        return nativeFactory;
    }
}
