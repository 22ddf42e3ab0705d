/*
 * Carries one push message between components as an Android Parcelable, bundling ids, payload,
 * numeric codes and the nested UMessageNotification and UMessagePortrait objects. A Parcel has no
 * field names, so writeToParcel and the Parcel constructor must visit fields in exactly the same
 * order. CREATOR is what Android calls to rebuild an instance through that constructor. Each
 * nullable Integer is written behind a one-byte presence marker so that null survives the round
 * trip.
 */
package com.sydezo.upush.android.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class UMessage implements Parcelable {

    private String msgId;
    private String payload;
    private Integer type;
    private Integer notifyType;
    private Integer unread;
    private String fromId;
    private String toId;
    private String extra;
    private UMessageNotification notification;
    private UMessagePortrait portrait;

    /**
     * Leaves every field null; callers fill it with setters, separate from the protected Parcel
     * constructor.
     */
    public UMessage(){}

    public String getExtra() {
        return extra;
    }

    public String getFromId() {
        return fromId;
    }

    public String getMsgId() {
        return msgId;
    }

    public UMessageNotification getNotification() {
        return notification;
    }

    public Integer getNotifyType() {
        return notifyType;
    }

    public String getPayload() {
        return payload;
    }

    public UMessagePortrait getPortrait() {
        return portrait;
    }

    public String getToId() {
        return toId;
    }

    public Integer getType() {
        return type;
    }

    public Integer getUnread() {
        return unread;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setNotification(UMessageNotification notification) {
        this.notification = notification;
    }

    public void setNotifyType(Integer notifyType) {
        this.notifyType = notifyType;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setPortrait(UMessagePortrait portrait) {
        this.portrait = portrait;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setUnread(Integer unread) {
        this.unread = unread;
    }

    @Override
    public String toString() {
        // extra is printed without quotes, unlike the other strings, and the nested objects
        // contribute their own toString output.
        return "UMessage{" +
                "msgId='" + msgId + '\'' +
                ", payload='" + payload + '\'' +
                ", type=" + type +
                ", notifyType=" + notifyType +
                ", unread=" + unread +
                ", fromId='" + fromId + '\'' +
                ", toId='" + toId + '\'' +
                ", extra=" + extra +
                ", notification=" + notification +
                ", portrait=" + portrait +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because only strings, ints and nested parcelables that also return 0 are
        // written, never file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order: msgId, payload, type, notifyType, unread, fromId, toId, extra,
        // notification, portrait.
        dest.writeString(this.msgId);
        dest.writeString(this.payload);
        // A 0 byte stands for null; otherwise a 1 byte is followed by the int. For example, type =
        // 5 writes 1 then 5, so the reader can tell null apart from a stored 0.
        if (this.type == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.type);
        }
        if (this.notifyType == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.notifyType);
        }
        if (this.unread == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.unread);
        }
        dest.writeString(this.fromId);
        dest.writeString(this.toId);
        dest.writeString(this.extra);
        // Nested objects are written with their class name so that readParcelable can find the
        // matching CREATOR; a null child is read back as null.
        dest.writeParcelable(this.notification, flags);
        dest.writeParcelable(this.portrait, flags);
    }

    /**
     * Reads in exactly the order writeToParcel wrote, so a new field must go at the same position
     * in both methods.
     */
    protected UMessage(Parcel in) {
        this.msgId = in.readString();
        this.payload = in.readString();
        // A 0 marker means the value was null and no int follows, so nothing more is read for this
        // field.
        if (in.readByte() == 0) {
            this.type = null;
        } else {
            this.type = in.readInt();
        }
        if (in.readByte() == 0) {
            this.notifyType = null;
        } else {
            this.notifyType = in.readInt();
        }
        if (in.readByte() == 0) {
            this.unread = null;
        } else {
            this.unread = in.readInt();
        }
        this.fromId = in.readString();
        this.toId = in.readString();
        this.extra = in.readString();
        // Passing the nested class's own loader lets readParcelable resolve that class by name.
        this.notification = in.readParcelable(UMessageNotification.class.getClassLoader());
        this.portrait = in.readParcelable(UMessagePortrait.class.getClassLoader());
    }

    /**
     * Android calls createFromParcel to rebuild a message and newArray to allocate typed arrays of
     * it.
     */
    public static final Parcelable.Creator<UMessage> CREATOR = new Parcelable.Creator<UMessage>() {
        @Override
        public UMessage createFromParcel(Parcel source) {
            return new UMessage(source);
        }

        @Override
        public UMessage[] newArray(int size) {
            // The array holds only nulls of the given length; the caller fills in the elements.
            return new UMessage[size];
        }
    };
}
