/*
 * Builds a WebRTC MediaConstraints object for audio by appending key/value pairs as mandatory or
 * optional entries. Each public switch maps one audio-processing option to its constraint key, and
 * getMediaConstraints hands out the accumulated object.
 */
package com.sydezo.uprtc.android.sdk;

import org.webrtc.MediaConstraints;

public class UAudioConstraints {

    private final MediaConstraints mediaConstraints;

    /**
     * All defaults are optional: echo cancellation, high-pass filter and noise suppression on, and
     * auto gain control off.
     */
    public UAudioConstraints() {
        mediaConstraints = new MediaConstraints();

        // 默认值
        echoCancellationEnable(true, false);
        highpassFilterEnable(true, false);
        autoGainControlEnable(false, false);
        noiseSuppressionEnable(true, false);
    }

    /**
     * Pairs are only appended, never replaced: after the defaults, echoCancellationEnable(false,
     * true) keeps the optional true pair and adds a mandatory false pair, so both reach the
     * constraints.
     */
    private void addConstraints(String key, boolean value, boolean mandatory) {
        if (mandatory) {
            mediaConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair(key, value ? "true" : "false"));
        } else {
            mediaConstraints.optional.add(
                    new MediaConstraints.KeyValuePair(key, value ? "true" : "false"));
        }
    }

    public void audioMirroringEnable(boolean enable, boolean mandatory) {
        addConstraints("googAudioMirroring", enable, mandatory);
    }

    public void audioNetworkAdaptorConfigEnable(boolean enable, boolean mandatory) {
        addConstraints("googAudioNetworkAdaptorConfig", enable, mandatory);
    }

    public void autoGainControlEnable(boolean enable, boolean mandatory) {
        addConstraints("googAutoGainControl", enable, mandatory);
    }

    public void echoCancellationEnable(boolean enable, boolean mandatory) {
        addConstraints("googEchoCancellation", enable, mandatory);
    }

    public void experimentalAutoGainControlEnable(boolean enable, boolean mandatory) {
        addConstraints("googAutoGainControl2", enable, mandatory);
    }

    public void experimentalNoiseSuppressionEnable(boolean enable, boolean mandatory) {
        addConstraints("googNoiseSuppression2", enable, mandatory);
    }

    public void highpassFilterEnable(boolean enable, boolean mandatory) {
        addConstraints("googHighpassFilter", enable, mandatory);
    }

    public void noiseSuppressionEnable(boolean enable, boolean mandatory) {
        addConstraints("googNoiseSuppression", enable, mandatory);
    }

    public void typingNoiseDetectionEnable(boolean enable, boolean mandatory) {
        addConstraints("googTypingNoiseDetection", enable, mandatory);
    }

    /**
     * Returns the same instance each time, so enable calls made later still change the object the
     * caller holds.
     */
    public MediaConstraints getMediaConstraints() {
        return mediaConstraints;
    }
}
