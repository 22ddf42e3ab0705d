/*
 * Holds the state of one call: its members, ids, room and server details, bitrate limits, and the
 * local media and layout flags. It can be passed between Android components as a Parcel.
 * writeToParcel and the Parcel constructor encode the fields in one fixed order, and the members
 * are written through UserModel's own parcel format. Beyond plain accessors, memberIds and master
 * derive values from the member list, so both need that list to be set first.
 */
package com.sydezo.uya.capacitor.uprtc.plugin.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConvoContext implements Parcelable, Serializable {

    // 成员列表
    private List<UserModel> members;

    // 当前用户角色
    private Integer role;

    // 开始时间
    private long startTime;

    // 状态
    private int status = 0;

    // 通话组id
    private String groupId;

    // 当前用户id
    private String userId;

    // 平台提供的callId
    private String callId;

    // 房间id
    private String roomId;

    // 房间名
    private String roomName;

    // 服务器地址
    private String serverUrl;

    // 邀请码
    private int invitationCode = 0;

    // 最大码率
    private Integer maxBitrate = 1000000;

    // 最小码率
    private Integer minBitrate = 500000;

    // 是否是前置摄像头
    private boolean isFront = true;

    // 是否mic开启
    private boolean micEnable = true;

    // 是否扬声器开启
    private boolean loudspeakerOpen = false;

    // 是否摄像头开启
    private boolean cameraEnable = false;

    // 是否屏幕共享中
    private boolean isDesktopSharing = false;

    // 是否是浮窗模式
    private boolean isFloatWin = false;

    // 是否是方格视图，否则为焦点视图
    private boolean isGridLayout = true;

    /**
     * Leaves members null, so setMembers must be called before memberIds or master.
     */
    public ConvoContext() {
    }

    /**
     * 获取所有成员id
     */
    public List<String> memberIds(){
        // Builds a list of ids in member order, sized to the member count. A null members list
        // throws NullPointerException, and members with no id contribute null entries.
        List<String> result = new ArrayList<>(members.size());
        for (UserModel user : members) {
            result.add(user.getUserId());
        }
        return result;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The field order here is the wire format: the Parcel constructor reads in exactly this
        // sequence, so adding, removing or reordering a field must be done in both places. A null
        // members list is written as a null marker and comes back as null.
        dest.writeTypedList(this.members);
        // role may be null, so a presence byte comes first: 0 means null and no int follows, while
        // 1 means the int comes next.
        if (this.role == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.role);
        }
        dest.writeLong(this.startTime);
        dest.writeInt(this.status);
        dest.writeString(this.groupId);
        dest.writeString(this.userId);
        dest.writeString(this.callId);
        dest.writeString(this.roomId);
        dest.writeString(this.roomName);
        dest.writeString(this.serverUrl);
        dest.writeInt(this.invitationCode);
        // writeInt unboxes maxBitrate and minBitrate, so both must be non-null when parceling. The
        // defaults 1000000 and 500000 meet this unless a setter passes null.
        dest.writeInt(this.maxBitrate);
        dest.writeInt(this.minBitrate);
        // Each boolean is packed as one byte, 1 for true and 0 for false, and is read back as "not
        // zero".
        dest.writeByte((byte) (this.isFront ? 1 : 0));
        dest.writeByte((byte) (this.micEnable ? 1 : 0));
        dest.writeByte((byte) (this.loudspeakerOpen ? 1 : 0));
        dest.writeByte((byte) (this.cameraEnable ? 1 : 0));
        dest.writeByte((byte) (this.isDesktopSharing ? 1 : 0));
        dest.writeByte((byte) (this.isFloatWin ? 1 : 0));
        dest.writeByte((byte) (this.isGridLayout ? 1 : 0));
    }

    protected ConvoContext(Parcel in) {
        // Rebuilds members through UserModel.CREATOR, so each entry must have been written with
        // UserModel.writeToParcel.
        this.members = in.createTypedArrayList(UserModel.CREATOR);
        // Mirrors the presence byte written for role: 0 restores null, and any other value reads
        // the following int.
        if (in.readByte() == 0) {
            this.role = null;
        } else {
            this.role = in.readInt();
        }
        this.startTime = in.readLong();
        this.status = in.readInt();
        this.groupId = in.readString();
        this.userId = in.readString();
        this.callId = in.readString();
        this.roomId = in.readString();
        this.roomName = in.readString();
        this.serverUrl = in.readString();
        this.invitationCode = in.readInt();
        this.maxBitrate = in.readInt();
        this.minBitrate = in.readInt();
        this.isFront = in.readByte() != 0;
        this.micEnable = in.readByte() != 0;
        this.loudspeakerOpen = in.readByte() != 0;
        this.cameraEnable = in.readByte() != 0;
        this.isDesktopSharing = in.readByte() != 0;
        this.isFloatWin = in.readByte() != 0;
        this.isGridLayout = in.readByte() != 0;
    }

    /**
     * The Android framework uses this to rebuild instances and arrays from a Parcel; it only
     * delegates to the protected Parcel constructor.
     */
    public static final Parcelable.Creator<ConvoContext> CREATOR = new Parcelable.Creator<ConvoContext>() {
        @Override
        public ConvoContext createFromParcel(Parcel source) {
            return new ConvoContext(source);
        }

        @Override
        public ConvoContext[] newArray(int size) {
            return new ConvoContext[size];
        }
    };

    public String getCallId() {
        return this.callId;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public int getInvitationCode() {
        return this.invitationCode;
    }

    public Integer getMaxBitrate() {
        return this.maxBitrate;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it change this context.
     */
    public List<UserModel> getMembers() {
        return this.members;
    }

    public Integer getMinBitrate() {
        return this.minBitrate;
    }

    public Integer getRole() {
        return this.role;
    }

    public String getRoomId() {
        return this.roomId;
    }

    public String getRoomName() {
        return this.roomName;
    }

    public String getServerUrl() {
        return this.serverUrl;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public int getStatus() {
        return this.status;
    }

    public String getUserId() {
        return this.userId;
    }

    public boolean isCameraEnable() {
        return this.cameraEnable;
    }

    public boolean isDesktopSharing() {
        return this.isDesktopSharing;
    }

    public boolean isFloatWin() {
        return this.isFloatWin;
    }

    public boolean isFront() {
        return this.isFront;
    }

    public boolean isGridLayout() {
        return this.isGridLayout;
    }

    public boolean isLoudspeakerOpen() {
        return this.loudspeakerOpen;
    }

    public boolean isMicEnable() {
        return this.micEnable;
    }

    /**
     * Returns the first member of the list. An empty list throws IndexOutOfBoundsException and a
     * null one throws NullPointerException. Nothing here orders the list, so the caller must place
     * the intended member first.
     */
    public UserModel master() {
        return members.get(0);
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setCameraEnable(boolean cameraEnable) {
        this.cameraEnable = cameraEnable;
    }

    public void setDesktopSharing(boolean desktopSharing) {
        this.isDesktopSharing = desktopSharing;
    }

    public void setFloatWin(boolean floatWin) {
        this.isFloatWin = floatWin;
    }

    public void setFront(boolean front) {
        this.isFront = front;
    }

    public void setGridLayout(boolean gridLayout) {
        this.isGridLayout = gridLayout;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setInvitationCode(int invitationCode) {
        this.invitationCode = invitationCode;
    }

    public void setLoudspeakerOpen(boolean loudspeakerOpen) {
        this.loudspeakerOpen = loudspeakerOpen;
    }

    public void setMaxBitrate(Integer maxBitrate) {
        this.maxBitrate = maxBitrate;
    }

    /**
     * Stores the given reference without copying, so later edits to the caller's list show up here
     * and in memberIds and master.
     */
    public void setMembers(List<UserModel> members) {
        this.members = members;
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

    public void setRoomName(String roomName) {
        this.roomName = roomName;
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

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @NonNull
    @Override
    public String toString() {
        // Lists every field, including the full members list through UserModel.toString.
        return "ConvoContext{" +
                "members=" + members +
                ", role=" + role +
                ", startTime=" + startTime +
                ", status=" + status +
                ", groupId='" + groupId + '\'' +
                ", userId='" + userId + '\'' +
                ", callId='" + callId + '\'' +
                ", roomId='" + roomId + '\'' +
                ", roomName='" + roomName + '\'' +
                ", serverUrl='" + serverUrl + '\'' +
                ", invitationCode=" + invitationCode +
                ", maxBitrate=" + maxBitrate +
                ", minBitrate=" + minBitrate +
                ", isFront=" + isFront +
                ", micEnable=" + micEnable +
                ", loudspeakerOpen=" + loudspeakerOpen +
                ", cameraEnable=" + cameraEnable +
                ", isDesktopSharing=" + isDesktopSharing +
                ", isFloatWin=" + isFloatWin +
                ", isGridLayout=" + isGridLayout +
                '}';
    }
}
