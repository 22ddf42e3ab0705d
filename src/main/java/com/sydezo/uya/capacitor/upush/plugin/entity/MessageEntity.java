/*
 * Carries one queue row between MsgQueueSqlite and its callers: the row's rowid, its message and
 * user IDs, the payload, the push time and three flags. The flags are boxed Booleans that
 * MsgQueueSqlite maps to and from 0/1 integer columns. toString prints every field, including the
 * payload.
 */
package com.sydezo.uya.capacitor.upush.plugin.entity;

public class MessageEntity {
    /**
     * rowid of the row, the key that MsgQueueSqlite.updateFinished(Long) uses to mark it handled.
     */
    private Long index;
    private String msgId;
    private String payload;
    private Long pushTime;

    private String userId;
    /**
     * True once the entry is handled, and next skips entries that are finished.
     */
    private Boolean finished;
    private Boolean offline;
    /**
     * True for a revoked message, and get ignores such rows.
     */
    private Boolean revoke;

    public Boolean getFinished() {
        return finished;
    }

    public Long getIndex() {
        return index;
    }

    public String getMsgId() {
        return msgId;
    }

    public Boolean getOffline() {
        return offline;
    }

    public String getPayload() {
        return payload;
    }

    public Long getPushTime() {
        return pushTime;
    }

    public Boolean getRevoke() {
        return revoke;
    }

    public String getUserId() {
        return userId;
    }

    public void setFinished(Boolean finished) {
        this.finished = finished;
    }

    public void setIndex(Long index) {
        this.index = index;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setOffline(Boolean offline) {
        this.offline = offline;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setPushTime(Long pushTime) {
        this.pushTime = pushTime;
    }

    public void setRevoke(Boolean revoke) {
        this.revoke = revoke;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "MessageEntity{" +
                "index=" + index +
                ", msgId='" + msgId + '\'' +
                ", payload='" + payload + '\'' +
                ", pushTime=" + pushTime +
                ", userId='" + userId + '\'' +
                ", finished=" + finished +
                ", offline=" + offline +
                ", revoke=" + revoke +
                '}';
    }
}
