/*
 * Holds MediaRecorder settings for one video recording: sources, container format, encoders, bit
 * rate, frame rate, orientation, frame size, an output path and limits on file size and duration.
 * An instance comes from the no-arg constructor with field defaults, from a JSObject sent by the
 * JavaScript side where absent keys fall back to defaults, or from a Parcel when passed between
 * Android components. Getters and setters expose each value with no range checks. The Parcel
 * constructor and writeToParcel must keep the same field order.
 */
package com.sydezo.uya.capacitor.common.model;

import android.media.MediaRecorder;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.getcapacitor.JSObject;

import org.json.JSONException;

public class VideoRecordConfig implements Parcelable {

    public VideoRecordConfig() {
    }

    /**
     * Reads the eleven ints, then maxFileSize, filePath and maxDuration, matching writeToParcel
     * one for one; reordering either side shifts every later value into the wrong field without
     * any error.
     */
    protected VideoRecordConfig(Parcel in) {
        audioSource = in.readInt();
        audioSamplingRate = in.readInt();
        videoSource = in.readInt();
        outputFormat = in.readInt();
        audioEncoder = in.readInt();
        videoEncoder = in.readInt();
        bitRate = in.readInt();
        frameRate = in.readInt();
        orientationHint = in.readInt();
        videoWidth = in.readInt();
        videoHeight = in.readInt();
        maxFileSize = in.readLong();
        filePath = in.readString();
        maxDuration = in.readLong();
    }

    /**
     * This order defines the Parcel layout, so a new field must be added at the same position here
     * and in the Parcel constructor.
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(audioSource);
        dest.writeInt(audioSamplingRate);
        dest.writeInt(videoSource);
        dest.writeInt(outputFormat);
        dest.writeInt(audioEncoder);
        dest.writeInt(videoEncoder);
        dest.writeInt(bitRate);
        dest.writeInt(frameRate);
        dest.writeInt(orientationHint);
        dest.writeInt(videoWidth);
        dest.writeInt(videoHeight);
        dest.writeLong(maxFileSize);
        dest.writeString(filePath);
        dest.writeLong(maxDuration);
    }

    /**
     * The Android framework rebuilds instances from a Parcel through this object, which must stay
     * public, static and named CREATOR.
     */
    public static final Creator<VideoRecordConfig> CREATOR = new Creator<VideoRecordConfig>() {
        @Override
        public VideoRecordConfig createFromParcel(Parcel in) {
            return new VideoRecordConfig(in);
        }

        @Override
        public VideoRecordConfig[] newArray(int size) {
            return new VideoRecordConfig[size];
        }
    };

    /**
     * Every int key falls back to a default when absent. Keep these defaults equal to the field
     * initializers below, otherwise the no-arg and JSObject constructors disagree. For example,
     * 3145728 is 3 * 1024 * 1024.
     */
    public VideoRecordConfig(JSObject jo) {
        // Each int key is read with a fallback, so a JSObject that only sets videoWidth to 1280
        // still records at height 480, 30 fps and MPEG_4.
        this.audioSource = jo.getInteger("audioSource", MediaRecorder.AudioSource.MIC);
        this.audioSamplingRate = jo.getInteger("audioSamplingRate", 44100);
        this.videoSource = jo.getInteger("videoSource", MediaRecorder.VideoSource.SURFACE);
        this.outputFormat = jo.getInteger("outputFormat", MediaRecorder.OutputFormat.MPEG_4);
        this.audioEncoder = jo.getInteger("audioEncoder", MediaRecorder.AudioEncoder.AAC);
        this.videoEncoder = jo.getInteger("videoEncoder", MediaRecorder.VideoEncoder.H264);
        this.bitRate = jo.getInteger("bitRate", 3145728);
        this.frameRate = jo.getInteger("frameRate", 30);
        this.orientationHint = jo.getInteger("orientationHint", 90);
        this.videoWidth = jo.getInteger("videoWidth", 640);
        this.videoHeight = jo.getInteger("videoHeight", 480);
        // The long and string keys are read only when present; when absent, maxFileSize and
        // maxDuration stay 0 and filePath stays null.
        if (jo.has("maxFileSize")) {
            try {
                this.maxFileSize = jo.getLong("maxFileSize");
            } catch (JSONException e) {
                // A present value that cannot be read as a long ends construction with an
                // unchecked RuntimeException that wraps the JSONException.
                throw new RuntimeException(e);
            }
        }

        if (jo.has("filePath")) {
            this.filePath = jo.getString("filePath");
        }

        if (jo.has("maxDuration")) {
            try {
                this.maxDuration = jo.getLong("maxDuration");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * Returning 0 declares that the Parcel holds no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public int getAudioEncoder() {
        return audioEncoder;
    }

    public int getAudioSamplingRate() {
        return audioSamplingRate;
    }

    public int getAudioSource() {
        return audioSource;
    }

    public int getBitRate() {
        return bitRate;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public long getMaxDuration() {
        return maxDuration;
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    public int getOrientationHint() {
        return orientationHint;
    }

    public int getOutputFormat() {
        return outputFormat;
    }

    public int getVideoEncoder() {
        return videoEncoder;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoSource() {
        return videoSource;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setAudioEncoder(int audioEncoder) {
        this.audioEncoder = audioEncoder;
    }

    public void setAudioSamplingRate(int audioSamplingRate) {
        this.audioSamplingRate = audioSamplingRate;
    }

    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setMaxDuration(long maxDuration) {
        this.maxDuration = maxDuration;
    }

    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public void setOrientationHint(int orientationHint) {
        this.orientationHint = orientationHint;
    }

    public void setOutputFormat(int outputFormat) {
        this.outputFormat = outputFormat;
    }

    public void setVideoEncoder(int videoEncoder) {
        this.videoEncoder = videoEncoder;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void setVideoSource(int videoSource) {
        this.videoSource = videoSource;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    /**
     * These initializers are the defaults for the no-arg constructor and must match the fallbacks
     * used in the JSObject constructor.
     */
    private int audioSource = MediaRecorder.AudioSource.MIC;
    private int audioSamplingRate = 44100;
    private int videoSource = MediaRecorder.VideoSource.SURFACE;
    private int outputFormat = MediaRecorder.OutputFormat.MPEG_4;
    private int audioEncoder = MediaRecorder.AudioEncoder.AAC;
    private int videoEncoder = MediaRecorder.VideoEncoder.H264;
    private int bitRate = 3 * 1024 * 1024;
    private int frameRate = 30;
    private int orientationHint = 90;

    private int videoWidth = 640;

    private int videoHeight = 480;
    /**
     * This field has no initializer, so it is 0 until it is set from the JSObject or through the
     * setter.
     */
    private long maxFileSize;
    private String filePath;
    private long maxDuration = 0;


}
