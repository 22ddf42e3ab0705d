/*
 * Mutable bean for one stored push message: row id, message id, payload, push time, user id and
 * three flags. finished and revoke default to false, while offline starts null, so getOffline may
 * return null.
 */
package com.sydezo.upush.android.sdk.model;

public class MessageEntity {
    /**
     * Stays null until setRowId is called; the bean never assigns it on its own.
     */
    private Long rowId;
    private String msgId;
    private String payload;
    private Long pushTime;
    private String userId;
    /**
     * Boxed flags: finished and revoke read false until they are set, while offline reads null.
     */
    private Boolean finished = false;
    private Boolean offline;
    private Boolean revoke = false;

    public MessageEntity() {

    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getMsgId() {
        return msgId;
    }

    public Boolean getFinished() {
        return finished;
    }

    public void setPushTime(Long pushTime) {
        this.pushTime = pushTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setFinished(Boolean finished) {
        this.finished = finished;
    }

    public void setOffline(Boolean offline) {
        this.offline = offline;
    }

    public void setRevoke(Boolean revoke) {
        this.revoke = revoke;
    }

    public void setRowId(Long rowId) {
        this.rowId = rowId;
    }

    public Long getRowId() {
        return rowId;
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

    @Override
    public String toString() {
        // Leaves out rowId, so two entries that differ only by row id print the same.
        return "MessageEntity{" +
                "msgId='" + msgId + '\'' +
                ", payload='" + payload + '\'' +
                ", pushTime=" + pushTime +
                ", userId='" + userId + '\'' +
                ", finished=" + finished +
                ", offline=" + offline +
                ", revoke=" + revoke +
                '}';
    }
}
