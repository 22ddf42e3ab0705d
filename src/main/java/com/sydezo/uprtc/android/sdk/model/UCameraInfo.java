/*
 * Describes one enumerated camera: its name, facing and supported capture formats, plus one
 * mutable slot, targetFormat, for the format chosen for capture.
 */
package com.sydezo.uprtc.android.sdk.model;

import com.sydezo.uprtc.android.sdk.utils.UStringUtil;

import java.util.List;

import org.webrtc.CameraEnumerationAndroid;

public class UCameraInfo {

  private final String deviceName;              //设备名称
  private final String deviceId;
  private final boolean isFront;                //前后置摄像头
  private final List<CameraEnumerationAndroid.CaptureFormat> formats;  //摄像头支持的采集格式
  /**
   * Null until setTargetFormat is called; the only field that can change after construction.
   */
  private CameraEnumerationAndroid.CaptureFormat targetFormat;

  public UCameraInfo(
      String deviceId,
      String deviceName,
      List<CameraEnumerationAndroid.CaptureFormat> formats,
      boolean isFrontFacing) {
    // The raw id is not kept: getDeviceId returns the UStringUtil.md5sum result computed from it.
    this.deviceId = UStringUtil.md5sum(deviceId);
    this.deviceName = deviceName;
    this.isFront = isFrontFacing;
    // The list is stored by reference, so later changes the caller makes to it show through
    // getFormats.
    this.formats = formats;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public List<CameraEnumerationAndroid.CaptureFormat> getFormats() {
    return formats;
  }

  public CameraEnumerationAndroid.CaptureFormat getTargetFormat() {
    return targetFormat;
  }

  public boolean isFront() {
    return isFront;
  }

  public void setTargetFormat(CameraEnumerationAndroid.CaptureFormat targetFormat) {
    this.targetFormat = targetFormat;
  }

  @Override
  public String toString() {
    // deviceId is left out of this text.
    return "UCameraInfo{"
        + "deviceName='"
        + deviceName
        + '\''
        + ", isFront="
        + isFront
        + ", formats="
        + formats
        + ", targetFormat="
        + targetFormat
        + '}';
  }
}
