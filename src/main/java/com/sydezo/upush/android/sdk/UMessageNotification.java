/*
 * Holds the display details of a notification (texts, badge count, sound, action, channel id and
 * large icon) and parcels them so they can travel inside a UMessage. The strings are written in a
 * fixed order around the single nullable Integer, badge, which carries a presence byte.
 * writeToParcel and the Parcel constructor therefore have to stay in step.
 */
package com.sydezo.upush.android.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class UMessageNotification implements Parcelable {

    private String title;
    private String subTitle;
    private String body;
    /**
     * Nullable; a presence byte keeps null distinct from 0 when the object is parceled.
     */
    private Integer badge;
    private String sound;
    private String action;
    private String channelId;
    private String largeIcon;

    public UMessageNotification(){}

    public String getAction() {
        return action;
    }

    public Integer getBadge() {
        return badge;
    }

    public String getBody() {
        return body;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getLargeIcon() {
        return largeIcon;
    }

    public String getSound() {
        return sound;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getTitle() {
        return title;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setBadge(Integer badge) {
        this.badge = badge;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setLargeIcon(String largeIcon) {
        this.largeIcon = largeIcon;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Unlike UMessage.toString, every value is quoted here, the badge number included, so a
        // missing badge prints as 'null'.
        return "UMessageNotification{" +
                "title='" + title + '\'' +
                ", subTitle='" + subTitle + '\'' +
                ", body='" + body + '\'' +
                ", badge='" + badge + '\'' +
                ", sound='" + sound + '\'' +
                ", action='" + action + '\'' +
                ", channelId='" + channelId + '\'' +
                ", largeIcon='" + largeIcon + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order: title, subTitle, body, badge, sound, action, channelId, largeIcon; the reader
        // must match it exactly.
        dest.writeString(this.title);
        dest.writeString(this.subTitle);
        dest.writeString(this.body);
        // For example, badge = 3 writes byte 1 then int 3, while null writes only byte 0.
        if (this.badge == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.badge);
        }
        dest.writeString(this.sound);
        dest.writeString(this.action);
        dest.writeString(this.channelId);
        dest.writeString(this.largeIcon);
    }

    /**
     * Mirrors writeToParcel field by field; reading out of order would shift every later string
     * into the wrong field.
     */
    protected UMessageNotification(Parcel in) {
        this.title = in.readString();
        this.subTitle = in.readString();
        this.body = in.readString();
        // A 0 marker means no int was written, so badge stays null and the next read is sound.
        if (in.readByte() == 0) {
            this.badge = null;
        } else {
            this.badge = in.readInt();
        }
        this.sound = in.readString();
        this.action = in.readString();
        this.channelId = in.readString();
        this.largeIcon = in.readString();
    }

    /**
     * Used by UMessage's readParcelable call, as well as by Android, to rebuild instances from a
     * Parcel.
     */
    public static final Parcelable.Creator<UMessageNotification> CREATOR = new Parcelable.Creator<UMessageNotification>() {
        @Override
        public UMessageNotification createFromParcel(Parcel source) {
            return new UMessageNotification(source);
        }

        @Override
        public UMessageNotification[] newArray(int size) {
            return new UMessageNotification[size];
        }
    };
}
