/*
 * Plain holder for one video track's quality scores: the local score, the remote side's score and,
 * for multi-encoding tracks, a list of per-encoding USimulcastScore entries. Every field is filled
 * through setters, and until then the ints are 0 and the references null.
 */
package com.sydezo.uprtc.android.sdk.model;

import java.util.List;

public class UPeerTrackScore {

  /** 视频track id */
  private String trackId;
  /** 如果是多路视频的话，还会返回device_type视频类型，其他情况下为空 */
  private String deviceType;
  /** 本地视频track的评分 */
  private int score;
  /** 本地如果存在多路编码，会返回该值，其他情况下为空 */
  private List<USimulcastScore> scores;
  /** 远端该视频track的评分 */
  private int remoteScore;

  public String getDeviceType() {
    return deviceType;
  }

  public int getRemoteScore() {
    return remoteScore;
  }

  public int getScore() {
    return score;
  }

  /**
   * Null unless setScores has been called, so callers handling single-encoding tracks must expect
   * null here.
   */
  public List<USimulcastScore> getScores() {
    return scores;
  }

  public String getTrackId() {
    return trackId;
  }

  public void setDeviceType(String deviceType) {
    this.deviceType = deviceType;
  }

  public void setRemoteScore(int remoteScore) {
    this.remoteScore = remoteScore;
  }

  public void setScore(int score) {
    this.score = score;
  }

  public void setScores(List<USimulcastScore> scores) {
    this.scores = scores;
  }

  public void setTrackId(String trackId) {
    this.trackId = trackId;
  }

  /**
   * Prints every field, with nested entries rendered by USimulcastScore.toString.
   */
  @Override
  public String toString() {
    return "UPeerTrackScore{"
            + "trackId='"
            + trackId
            + '\''
            + ", deviceType='"
            + deviceType
            + '\''
            + ", score="
            + score
            + ", scores="
            + scores
            + ", remoteScore="
            + remoteScore
            + '}';
  }
}
