/*
 * Holds screen-share capture settings (size, crop mode and score observing) and carries them
 * across Android component boundaries as a Parcelable. The public constructor supplies defaults,
 * while the Parcel constructor and writeToParcel must read and write the four fields in the same
 * order.
 */
package com.sydezo.uprtc.android.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class UShareScreenOptions implements Parcelable {
    private int width;
    private int height;
    private boolean cropToScale;
    private boolean scoreObservedEnable;

    /**
     * Defaults: 1280 by 720, cropping to scale on, score observing off.
     */
    public UShareScreenOptions() {
        this.width = 1280;
        this.height = 720;
        this.cropToScale = true;
        this.scoreObservedEnable = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        // Booleans travel as one byte, 1 or 0, and reading treats any non-zero byte as true.
        dest.writeByte((byte) (this.cropToScale ? 1 : 0));
        dest.writeByte((byte) (this.scoreObservedEnable ? 1 : 0));
    }

    /**
     * Reads int, int, byte, byte in the exact order writeToParcel writes them; changing one side
     * alone misreads every later field.
     */
    protected UShareScreenOptions(Parcel in) {
        this.width = in.readInt();
        this.height = in.readInt();
        this.cropToScale = in.readByte() != 0;
        this.scoreObservedEnable = in.readByte() != 0;
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel and to allocate typed arrays of
     * them.
     */
    public static final Creator<UShareScreenOptions> CREATOR = new Creator<UShareScreenOptions>() {
        @Override
        public UShareScreenOptions createFromParcel(Parcel source) {
            return new UShareScreenOptions(source);
        }

        @Override
        public UShareScreenOptions[] newArray(int size) {
            return new UShareScreenOptions[size];
        }
    };

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public boolean isCropToScale() {
        return cropToScale;
    }

    public boolean isScoreObservedEnable() {
        return scoreObservedEnable;
    }

    public void setCropToScale(boolean cropToScale) {
        this.cropToScale = cropToScale;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setScoreObservedEnable(boolean scoreObservedEnable) {
        this.scoreObservedEnable = scoreObservedEnable;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
