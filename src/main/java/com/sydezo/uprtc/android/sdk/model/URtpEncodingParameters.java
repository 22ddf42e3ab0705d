/*
 * Holds the settings for one encoding of a multi-encoding video send, made Parcelable so a list of
 * them can travel inside an Intent; the screen-share service reads such a list from its start
 * intent. Apart from active, every setting is a nullable boxed value where null means not set.
 * writeToParcel and the Parcel constructor must stay in step: the constructor reads the same
 * fields in the same order the writer emits them.
 */
package com.sydezo.uprtc.android.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 多路参数
 */
public class URtpEncodingParameters implements Parcelable {
  /**
   * 是否激活该路编码，默认为true
   */
  private boolean active = true;
  /**
   * 最大码率（bps）
   */
  private Integer maxBitrateBps;
  /**
   * Minimum bitrate in bps; null when not set, like the other boxed settings.
   */
  private Integer minBitrateBps;
  /**
   * 最大帧率，为整型 (以 fps 为单位)
   */
  private Integer maxFramerate;
  /**
   * temporal layers 数字
   */
  private Integer numTemporalLayers;
  /**
   * 下采样到原始帧大小的比例
   */
  private Double scaleResolutionDownBy;

  /**
   * Rebuilds instances through the protected Parcel constructor and sizes arrays for the
   * Parcelable framework.
   */
  public static final Creator<URtpEncodingParameters> CREATOR = new Creator<URtpEncodingParameters>() {
    @Override
    public URtpEncodingParameters createFromParcel(Parcel in) {
      return new URtpEncodingParameters(in);
    }

    @Override
    public URtpEncodingParameters[] newArray(int size) {
      return new URtpEncodingParameters[size];
    }
  };

  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are reported.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Layout: one byte for active, then for each of the five nullable fields a presence byte (0
    // for null, 1 for set) followed by the value only when set. For example, with active true and
    // only maxFramerate = 30 set, the output is 1, 0, 0, 1, 30, 0, 0.
    dest.writeByte((byte) (this.active ? 1 : 0));

    if (maxBitrateBps == null) {
      dest.writeByte((byte) 0);
    } else {
      dest.writeByte((byte) 1);
      dest.writeInt(maxBitrateBps);
    }

    if (minBitrateBps == null) {
      dest.writeByte((byte) 0);
    } else {
      dest.writeByte((byte) 1);
      dest.writeInt(minBitrateBps);
    }

    if (maxFramerate == null) {
      dest.writeByte((byte) 0);
    } else {
      dest.writeByte((byte) 1);
      dest.writeInt(maxFramerate);
    }

    if (numTemporalLayers == null) {
      dest.writeByte((byte) 0);
    } else {
      dest.writeByte((byte) 1);
      dest.writeInt(numTemporalLayers);
    }

    if (scaleResolutionDownBy == null) {
      dest.writeByte((byte) 0);
    } else {
      dest.writeByte((byte) 1);
      dest.writeDouble(scaleResolutionDownBy);
    }
  }

  protected URtpEncodingParameters(Parcel in) {
    this.active = (in.readByte() != 0);
    // Each presence byte decides whether a value follows; reading out of order or skipping a byte
    // would shift every later field.
    if (in.readByte() == 0) {
      maxBitrateBps = null;
    } else {
      maxBitrateBps = (in.readInt());
    }

    if (in.readByte() == 0) {
      minBitrateBps = null;
    } else {
      minBitrateBps = (in.readInt());
    }

    if (in.readByte() == 0) {
      maxFramerate = null;
    } else {
      maxFramerate = (in.readInt());
    }

    if (in.readByte() == 0) {
      numTemporalLayers = null;
    } else {
      numTemporalLayers = (in.readInt());
    }

    if (in.readByte() == 0) {
      scaleResolutionDownBy = null;
    } else {
      scaleResolutionDownBy = (in.readDouble());
    }
  }

  /**
   * Defaults: active is true and every other setting is null.
   */
  public URtpEncodingParameters() {}

  public Integer getMaxBitrateBps() {
    return maxBitrateBps;
  }

  public Integer getMaxFramerate() {
    return maxFramerate;
  }

  public Integer getMinBitrateBps() {
    return minBitrateBps;
  }

  public Integer getNumTemporalLayers() {
    return numTemporalLayers;
  }

  public Double getScaleResolutionDownBy() {
    return scaleResolutionDownBy;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public void setMaxBitrateBps(Integer maxBitrateBps) {
    this.maxBitrateBps = maxBitrateBps;
  }

  public void setMaxFramerate(Integer maxFramerate) {
    this.maxFramerate = maxFramerate;
  }

  public void setMinBitrateBps(Integer minBitrateBps) {
    this.minBitrateBps = minBitrateBps;
  }

  public void setNumTemporalLayers(Integer numTemporalLayers) {
    this.numTemporalLayers = numTemporalLayers;
  }

  public void setScaleResolutionDownBy(Double scaleResolutionDownBy) {
    this.scaleResolutionDownBy = scaleResolutionDownBy;
  }
}
