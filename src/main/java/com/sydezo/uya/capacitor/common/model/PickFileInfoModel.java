/*
 * Carries one picked file's path, name and optional size, moving between Android components as a
 * Parcel and out to the JavaScript side as a JSObject. writeToParcel and the Parcel constructor
 * must handle the same fields in the same order: path, fileName, then a presence byte followed by
 * the size only when that byte is 1. toJSObject puts the three fields under keys that match their
 * field names.
 */
package com.sydezo.uya.capacitor.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.getcapacitor.JSObject;

public class PickFileInfoModel implements Parcelable {

    public PickFileInfoModel() {
    }

    @Nullable
    private String path;

    @Nullable
    private String fileName;

    @Nullable
    private Long fileSize;

    /**
     * Reads fields in exactly the order writeToParcel wrote them; a 0 byte means the size was
     * null, so no long follows it and the next read must not consume one.
     */
    protected PickFileInfoModel(Parcel in) {
        path = in.readString();
        fileName = in.readString();
        if (in.readByte() == 0) {
            fileSize = null;
        } else {
            fileSize = in.readLong();
        }
    }

    /**
     * The Android framework rebuilds instances from a Parcel through this object, which must stay
     * public, static and named CREATOR.
     */
    public static final Creator<PickFileInfoModel> CREATOR = new Creator<PickFileInfoModel>() {
        @Override
        public PickFileInfoModel createFromParcel(Parcel in) {
            return new PickFileInfoModel(in);
        }

        @Override
        public PickFileInfoModel[] newArray(int size) {
            return new PickFileInfoModel[size];
        }
    };

    public JSObject toJSObject() {
        JSObject ret = new JSObject();
        ret.put("path", this.path);
        ret.put("fileName", this.fileName);
        ret.put("fileSize", this.fileSize);
        return ret;
    }



    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(fileName);
        // The byte records whether a size follows: 0 for null, or 1 and then the value, so a size
        // of 2048 is written as byte 1 followed by long 2048.
        if (fileSize == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(fileSize);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Nullable
    public String getFileName() {
        return fileName;
    }

    @Nullable
    public Long getFileSize() {
        return fileSize;
    }

    @Nullable
    public String getPath() {
        return path;
    }

    public void setFileName(@Nullable String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(@Nullable Long fileSize) {
        this.fileSize = fileSize;
    }

    public void setPath(@Nullable String path) {
        this.path = path;
    }

    @NonNull
    @Override
    public String toString() {
        return "PickFileInfoModel{" +
                "path='" + path + '\'' +
                ", fileName='" + fileName + '\'' +
                ", fileSize=" + fileSize +
                '}';
    }
}
