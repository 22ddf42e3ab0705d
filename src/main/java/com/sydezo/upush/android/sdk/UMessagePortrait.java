/*
 * Describes the sender's display identity (name, avatar, group name and group avatar) plus its own
 * notifyType, as a Parcelable nested inside UMessage. The four strings are written first and the
 * nullable notifyType last, behind a presence byte. The Parcel constructor reads them back in that
 * same order.
 */
package com.sydezo.upush.android.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class UMessagePortrait implements Parcelable {

    private String name;
    private String avatar;
    private String groupName;
    private String groupAvatar;
    /**
     * Separate from UMessage's notifyType; this class stores and parcels it without comparing the
     * two.
     */
    private Integer notifyType;

    public UMessagePortrait(){}

    public String getAvatar() {
        return avatar;
    }

    public String getGroupAvatar() {
        return groupAvatar;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getName() {
        return name;
    }

    public Integer getNotifyType() {
        return notifyType;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setGroupAvatar(String groupAvatar) {
        this.groupAvatar = groupAvatar;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotifyType(Integer notifyType) {
        this.notifyType = notifyType;
    }

    @Override
    public String toString() {
        return "UMessagePortrait{" +
                "name='" + name + '\'' +
                ", avatar='" + avatar + '\'' +
                ", groupName='" + groupName + '\'' +
                ", groupAvatar='" + groupAvatar + '\'' +
                ", notifyType='" + notifyType + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.avatar);
        dest.writeString(this.groupName);
        dest.writeString(this.groupAvatar);
        // For example, notifyType = 2 writes byte 1 then int 2; null writes byte 0 and nothing
        // else.
        if (this.notifyType == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.notifyType);
        }
    }

    /**
     * Reads the strings in the order they were written, then the presence byte that decides
     * whether an int follows.
     */
    protected UMessagePortrait(Parcel in) {
        this.name = in.readString();
        this.avatar = in.readString();
        this.groupName = in.readString();
        this.groupAvatar = in.readString();
        if (in.readByte() == 0) {
            this.notifyType = null;
        } else {
            this.notifyType = in.readInt();
        }
    }

    /**
     * UMessage's readParcelable call resolves this creator through the class loader of
     * UMessagePortrait.
     */
    public static final Parcelable.Creator<UMessagePortrait> CREATOR = new Parcelable.Creator<UMessagePortrait>() {
        @Override
        public UMessagePortrait createFromParcel(Parcel source) {
            return new UMessagePortrait(source);
        }

        @Override
        public UMessagePortrait[] newArray(int size) {
            return new UMessagePortrait[size];
        }
    };
}
