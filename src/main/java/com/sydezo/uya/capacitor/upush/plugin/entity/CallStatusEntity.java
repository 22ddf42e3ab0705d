/*
 * Holds one CALL_STATUS row as filled in by CallStatusSqlite, with boxed fields that stay null
 * until they are set.
 */
package com.sydezo.uya.capacitor.upush.plugin.entity;

public class CallStatusEntity {
    private String callId;
    /**
     * JSON text that Gson produced from the push message passed to CallStatusSqlite.add.
     */
    private String extra;
    /**
     * SQLite rowid of the row, where a higher value means it was inserted later.
     */
    private Long index;
    private Integer status;
    private Long time;

    public String getCallId() {
        return callId;
    }

    public String getExtra() {
        return extra;
    }

    public Long getIndex() {
        return index;
    }

    public Integer getStatus() {
        return status;
    }

    public Long getTime() {
        return time;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setIndex(Long index) {
        this.index = index;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setTime(Long time) {
        this.time = time;
    }
}
