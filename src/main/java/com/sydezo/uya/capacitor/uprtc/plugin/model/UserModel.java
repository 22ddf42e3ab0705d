/*
 * Represents a call participant by name, avatar reference and user id, filled from a Capacitor
 * JSObject, a Parcel or setters. It is the element type of the members list that ConvoContext
 * parcels, and toAvatar turns its avatar reference into an AvatarFile.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.getcapacitor.JSObject;

public class UserModel implements Parcelable {
    private String name;
    private String avatar;
    private String userId;

    public UserModel(JSObject json) {

        // A null json leaves all three fields null.
        if (json == null) {
            return;
        }

        name = json.getString("name");
        avatar = json.getString("avatar");
        userId = json.getString("userId");
    }

    public UserModel() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The Parcel constructor reads name, avatar and userId in this same order, so both must
        // change together.
        dest.writeString(this.name);
        dest.writeString(this.avatar);
        dest.writeString(this.userId);
    }

    public UserModel(Parcel in) {
        this.name = in.readString();
        this.avatar = in.readString();
        this.userId = in.readString();
    }

    public static final Parcelable.Creator<UserModel> CREATOR = new Parcelable.Creator<UserModel>() {
        @Override
        public UserModel createFromParcel(Parcel source) {
            return new UserModel(source);
        }

        @Override
        public UserModel[] newArray(int size) {
            return new UserModel[size];
        }
    };

    public String getAvatar() {
        return this.avatar;
    }

    public String getName() {
        return this.name;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Builds a new AvatarFile on each call, so the path resolution and existence check run again
     * every time. A null or empty avatar yields an empty AvatarFile.
     */
    public AvatarFile toAvatar(Context context) {
        return new AvatarFile(context, avatar);
    }
    @NonNull
    @Override
    public String toString() {
        return "UserModel{" +
                "name='" + name + '\'' +
                ", avatar='" + avatar + '\'' +
                ", userId='" + userId + '\'' +
                '}';
    }
}
