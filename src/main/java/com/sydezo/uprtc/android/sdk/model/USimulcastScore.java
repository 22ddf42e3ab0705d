/*
 * Scores one encoding of a multi-encoding local video track. An instance is built either through
 * setters or from a JSON object whose keys encodingIdx, ssrc, score and rid fill index, ssrc,
 * score and rid.
 */
package com.sydezo.uprtc.android.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 多路参数评分
 */
public class USimulcastScore {
  /** 编码多路参数 */
  private int index;
  /** track ssrc */
  private int ssrc;
  /** track rid */
  private String rid;
  /** 本地推流评分 */
  private int score;

  public USimulcastScore() {}

  public USimulcastScore(JSONObject obj) {
    try {
      // A missing key leaves its field at the default, 0 or null.
      if (obj.has("encodingIdx")) {
        index = obj.getInt("encodingIdx");
      }
      if (obj.has("ssrc")) {
        ssrc = obj.getInt("ssrc");
      }
      if (obj.has("score")) {
        score = obj.getInt("score");
      }
      if (obj.has("rid")) {
        rid = obj.getString("rid");
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public int getIndex() {
    return index;
  }

  public String getRid() {
    return rid;
  }

  public int getScore() {
    return score;
  }

  public int getSsrc() {
    return ssrc;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public void setRid(String rid) {
    this.rid = rid;
  }

  public void setScore(int score) {
    this.score = score;
  }

  public void setSsrc(int ssrc) {
    this.ssrc = ssrc;
  }

  @Override
  public String toString() {
    return "USimulcastScore{"
            + "index="
            + index
            + ", ssrc="
            + ssrc
            + ", rid='"
            + rid
            + '\''
            + ", score="
            + score
            + '}';
  }
}
