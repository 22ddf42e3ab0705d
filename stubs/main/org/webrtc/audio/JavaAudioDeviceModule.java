// Stand-in for org.webrtc (the maker's patched WebRTC build, not served by any registry): only the members this project calls.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

/**
 * The audio device of the stand-in: while a factory holds it, a thread records 10 ms chunks of
 * 16-bit mono PCM at 48 kHz from android.media.AudioRecord and hands each to the samples callback.
 * The builder's caller and the factory each hold it until release(); the last release stops the
 * recording.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    private static final int SAMPLE_RATE = 48000;
    private static final int CHUNK_BYTES = SAMPLE_RATE / 100 * 2;
    private final SamplesReadyCallback samplesReadyCallback;
    private int holders = 1;
    private Thread recordThread = null;

    private JavaAudioDeviceModule(SamplesReadyCallback samplesReadyCallback) {
        this.samplesReadyCallback = samplesReadyCallback;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    @Override
    public synchronized long getNativeAudioDeviceModulePointer() {
        holders++;
        if (recordThread == null) {
            recordThread = new Thread(this::record, "AudioRecordThread");
            recordThread.setDaemon(true);
            recordThread.start();
        }
        return System.identityHashCode(this);
    }

    @Override
    public void release() {
        Thread thread;
        synchronized (this) {
            if (holders == 0 || --holders > 0) {
                return;
            }
            thread = recordThread;
            recordThread = null;
        }
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void record() {
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, CHUNK_BYTES * 2);
        audioRecord.startRecording();
        byte[] buffer = new byte[CHUNK_BYTES];
        long next = System.nanoTime();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                int read = audioRecord.read(buffer, 0, CHUNK_BYTES);
                if (read > 0 && samplesReadyCallback != null) {
                    samplesReadyCallback.onWebRtcAudioRecordSamplesReady(new AudioSamples(Arrays.copyOf(buffer, read)));
                }
                // A chunk lasts 10 ms, whether or not the device's read blocked for it.
                next += 10_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                }
            }
        } catch (InterruptedException e) {
            // released
        } finally {
            audioRecord.stop();
            audioRecord.release();
        }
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
