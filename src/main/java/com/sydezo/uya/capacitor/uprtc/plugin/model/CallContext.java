/*
 * Holds the state of one call: both users, the role, call kind, status, the server-assigned
 * callId, room and URL, bitrate limits and device toggles. The call screen reads and changes it as
 * the call moves on. It can be written to a Parcel or serialized. The role decides which of caller
 * and callee is treated as the local user and which as the other party. writeToParcel and the
 * Parcel constructor must handle the fields in the same fixed order. The nullable Integer fields
 * role and callKind carry a presence byte so that null survives the round trip.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class CallContext implements Parcelable, Serializable {

    /**
     * Parcel reads go through this Creator, which hands each Parcel to the protected constructor.
     * newArray only allocates an empty array of the requested size.
     */
    public static final Creator<CallContext> CREATOR = new Creator<CallContext>() {
        @Override
        public CallContext createFromParcel(Parcel in) {
            return new CallContext(in);
        }

        @Override
        public CallContext[] newArray(int size) {
            return new CallContext[size];
        }
    };

    private UserModel caller;
    private UserModel callee;
    /**
     * role and callKind may be null, but me() and other() unbox role, so role must be set before
     * either is called. Otherwise a NullPointerException is thrown.
     */
    private Integer role;
    private Integer callKind;
    /**
     * The call screen uses this as the base for its call timer when it restores a running call.
     */
    private long startTime = 0;
    private int status = 0;
    private String callId;
    private String roomId;
    private String serverUrl;
    /**
     * These defaults apply until the call screen copies the server's values in. writeToParcel
     * unboxes both with writeInt, so they must not be set to null before parcelling.
     */
    private Integer maxBitrate = 1000 * 1000;
    private Integer minBitrate = 500 * 1000;
    private boolean isFront = true;
    private boolean micEnable = true;
    private boolean loudspeakerOpen = false;
    /**
     * The camera starts disabled and the microphone enabled. The loudspeaker starts closed and the
     * front camera is selected.
     */
    private boolean cameraEnable = false;
    private boolean isDesktopSharing = false;
    private boolean isFloatWin = false;

    public CallContext() {
    }

    // role 1 = caller
    public UserModel me() {
        // Example: with role 1 the caller is me and the callee is other. With role 2, or any other
        // non-null value, the sides are swapped.
        return role == 1 ?
                caller : callee;
    }

    public UserModel other() {
        return role == 1 ?
                callee : caller;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field writes a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each field's position must match the Parcel constructor exactly. Adding, removing or
        // reordering a field needs the same change in both places, or every field after it is read
        // wrongly.
        dest.writeParcelable(caller, flags);
        dest.writeParcelable(callee, flags);
        // Writes a byte of 0 for null, or a byte of 1 followed by the int. The reader checks this
        // byte before calling readInt.
        if (role == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(role);
        }
        if (callKind == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(callKind);
        }
        dest.writeLong(startTime);
        dest.writeInt(status);
        dest.writeString(callId);
        dest.writeString(roomId);
        dest.writeString(serverUrl);
        dest.writeInt(maxBitrate);
        dest.writeInt(minBitrate);
        // Booleans are written as bytes of 1 or 0 and read back as true for any non-zero byte.
        dest.writeByte((byte) (isFront ? 1 : 0));
        dest.writeByte((byte) (micEnable ? 1 : 0));
        dest.writeByte((byte) (loudspeakerOpen ? 1 : 0));
        dest.writeByte((byte) (cameraEnable ? 1 : 0));
        dest.writeByte((byte) (isDesktopSharing ? 1 : 0));
        dest.writeByte((byte) (isFloatWin ? 1 : 0));
    }

    protected CallContext(Parcel in) {
        // The UserModel class loader lets the nested parcelables be rebuilt. A null user written
        // by writeParcelable comes back as null.
        caller = in.readParcelable(UserModel.class.getClassLoader());
        callee = in.readParcelable(UserModel.class.getClassLoader());
        if (in.readByte() == 0) {
            role = null;
        } else {
            role = in.readInt();
        }
        if (in.readByte() == 0) {
            callKind = null;
        } else {
            callKind = in.readInt();
        }
        startTime = in.readLong();
        status = in.readInt();
        callId = in.readString();
        roomId = in.readString();
        serverUrl = in.readString();
        // After a Parcel round trip these always hold real values, because writeToParcel only
        // succeeds with non-null bitrates.
        maxBitrate = in.readInt();
        minBitrate = in.readInt();
        isFront = in.readByte() != 0;
        micEnable = in.readByte() != 0;
        loudspeakerOpen = in.readByte() != 0;
        cameraEnable = in.readByte() != 0;
        isDesktopSharing = in.readByte() != 0;
        isFloatWin = in.readByte() != 0;
    }

    public String getCallId() {
        return callId;
    }

    public Integer getCallKind() {
        return callKind;
    }

    public UserModel getCallee() {
        return callee;
    }

    public UserModel getCaller() {
        return caller;
    }

    public Integer getMaxBitrate() {
        return maxBitrate;
    }

    public Integer getMinBitrate() {
        return minBitrate;
    }

    public Integer getRole() {
        return role;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getStatus() {
        return status;
    }

    public boolean isCameraEnable() {
        return cameraEnable;
    }

    public boolean isDesktopSharing() {
        return isDesktopSharing;
    }

    public boolean isFloatWin() {
        return isFloatWin;
    }

    public boolean isFront() {
        return isFront;
    }

    public boolean isLoudspeakerOpen() {
        return loudspeakerOpen;
    }

    public boolean isMicEnable() {
        return micEnable;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setCallKind(Integer callKind) {
        this.callKind = callKind;
    }

    public void setCallee(UserModel callee) {
        this.callee = callee;
    }

    public void setCaller(UserModel caller) {
        this.caller = caller;
    }

    public void setCameraEnable(boolean cameraEnable) {
        this.cameraEnable = cameraEnable;
    }

    public void setDesktopSharing(boolean desktopSharing) {
        isDesktopSharing = desktopSharing;
    }

    public void setFloatWin(boolean floatWin) {
        isFloatWin = floatWin;
    }

    public void setFront(boolean front) {
        isFront = front;
    }

    public void setLoudspeakerOpen(boolean loudspeakerOpen) {
        this.loudspeakerOpen = loudspeakerOpen;
    }

    public void setMaxBitrate(Integer maxBitrate) {
        this.maxBitrate = maxBitrate;
    }

    public void setMicEnable(boolean micEnable) {
        this.micEnable = micEnable;
    }

    public void setMinBitrate(Integer minBitrate) {
        this.minBitrate = minBitrate;
    }

    public void setRole(Integer role) {
        this.role = role;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Lists every field, and the two users through their own toString. The three strings are
        // quoted, and a null one shows as 'null'.
        return "CallContext{" +
                "caller=" + caller +
                ", callee=" + callee +
                ", role=" + role +
                ", callKind=" + callKind +
                ", startTime=" + startTime +
                ", status=" + status +
                ", callId='" + callId + '\'' +
                ", roomId='" + roomId + '\'' +
                ", serverUrl='" + serverUrl + '\'' +
                ", maxBitrate=" + maxBitrate +
                ", minBitrate=" + minBitrate +
                ", isFront=" + isFront +
                ", micEnable=" + micEnable +
                ", loudspeakerOpen=" + loudspeakerOpen +
                ", cameraEnable=" + cameraEnable +
                ", isDesktopSharing=" + isDesktopSharing +
                ", isFloatWin=" + isFloatWin +
                '}';
    }
}
