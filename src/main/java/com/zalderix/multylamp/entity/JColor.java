/*
 * Holds one colour of a custom mode: r, g and b or a white level, chosen by lampState, plus the
 * modeId that links it to its ImageSelfDefine007. It implements Parcelable, so it can travel in
 * intents and bundles. writeToParcel and the Parcel constructor move the seven ints in one fixed
 * order.
 */
package com.zalderix.multylamp.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A colour of a custom mode: r, g, b for lamp state 0, or a white level for lamp state 1.
 */
public class JColor implements Parcelable {
    private int id;
    private int modeId;
    private int lampState;
    private int r;
    private int g;
    private int b;
    private int white;

    /**
     * Creates an empty colour to be filled through the setters.
     */
    public JColor() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other mixes up the values.
     */
    protected JColor(Parcel in) {
        id = in.readInt();
        modeId = in.readInt();
        lampState = in.readInt();
        r = in.readInt();
        g = in.readInt();
        b = in.readInt();
        white = in.readInt();
    }

    /**
     * Android's Parcelable mechanism looks up this public static CREATOR by name to rebuild JColor
     * objects and arrays.
     */
    public static final Creator<JColor> CREATOR = new Creator<JColor>() {
        @Override
        public JColor createFromParcel(Parcel in) {
            return new JColor(in);
        }

        @Override
        public JColor[] newArray(int size) {
            return new JColor[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents flag is needed.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(modeId);
        dest.writeInt(lampState);
        dest.writeInt(r);
        dest.writeInt(g);
        dest.writeInt(b);
        dest.writeInt(white);
    }

    public void setModeId(int modeId) {
        this.modeId = modeId;
    }

    public int getLampState() {
        return lampState;
    }

    public void setLampState(int lampState) {
        this.lampState = lampState;
    }

    public int getR() {
        return r;
    }

    public void setR(int r) {
        this.r = r;
    }

    public int getG() {
        return g;
    }

    public void setG(int g) {
        this.g = g;
    }

    public int getB() {
        return b;
    }

    public void setB(int b) {
        this.b = b;
    }

    public int getWhite() {
        return white;
    }

    public void setWhite(int white) {
        this.white = white;
    }
}
