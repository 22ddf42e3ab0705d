/*
 * Sits between a WebRTC capturer and its sink. Capturer start and stop events are forwarded to an
 * optional UCameraCapturerProcessor. Each captured frame passes through that processor before it
 * is delivered to the sink WebRTC installed with setSink. With no processor, frames reach the sink
 * unchanged; with no sink yet, frames are dropped.
 */
package com.sydezo.uprtc.android.sdk.core;

import com.sydezo.uprtc.android.sdk.UCameraCapturerProcessor;

import org.webrtc.VideoFrame;
import org.webrtc.VideoProcessor;
import org.webrtc.VideoSink;

/**
 * 视频处理中心
 *
 * @see VideoProcessor
 */
public class UVideoProcessor implements VideoProcessor {
  private VideoSink videoSink;
  /**
   * Optional; when null, every callback skips the processing step.
   */
  private UCameraCapturerProcessor capturerProcessor;

  /**
   * capturerProcessor 用来对采集后的图像进行二次处理
   *
   * @param capturerProcessor 采集处理器
   */
  public UVideoProcessor(UCameraCapturerProcessor capturerProcessor) {
    this.capturerProcessor = capturerProcessor;
  }

  public UVideoProcessor() {
    this(null);
  }

  /**
   * 采集器开始工作
   *
   * @param success isRunning
   */
  @Override
  public void onCapturerStarted(boolean success) {
    if (capturerProcessor != null) {
      capturerProcessor.onCapturerStarted(success);
    }
  }

  /**
   * 采集器停止
   */
  @Override
  public void onCapturerStopped() {
    if (capturerProcessor != null) {
      capturerProcessor.onCapturerStopped();
    }
  }

  /**
   * 图像采集后的回调函数
   *
   * @param frame      帧数据
   * @param updateInfo 更新信息 scale/cropX/cropY/cropWidth/cropHeight/rotation
   */
  @Override
  public void onFrameCaptured(VideoFrame frame, FrameAdaptationParameters updateInfo) {
    // The interface default applies the adaptation parameters and then calls the one-argument
    // overload below, so adapted frames reach the processor and sink by the same path.
    VideoProcessor.super.onFrameCaptured(frame, updateInfo);
  }

  /**
   * 图像采集后的回调函数
   *
   * @param frame 帧数据
   */
  @Override
  public void onFrameCaptured(VideoFrame frame) {
    VideoFrame output = frame;
    if (capturerProcessor != null) {
      // The object the processor returns replaces the captured frame for the sink, and the sink
      // receives whatever it returns.
      output = capturerProcessor.onFrameCaptured(frame);
    }
    if (videoSink != null) {
      videoSink.onFrame(output);
    }
  }

  /**
   * videoSink: WebRTC Sdk 原生接口，用来处理视频帧的渲染
   *
   * @param videoSink 视频设备接口
   */
  @Override
  public void setSink(VideoSink videoSink) {
    this.videoSink = videoSink;
  }
}
