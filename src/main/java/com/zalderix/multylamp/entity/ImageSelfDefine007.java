/*
 * Holds a photo-based custom mode: its image path, lamp type, two names, lightness and colours.
 * The xUtils database loads the colours through the Finder annotation by matching this object's
 * modeId against each JColor's modeId, so modeId must be set for the colours to be found.
 */
package com.zalderix.multylamp.entity;

import com.lidroid.xutils.db.annotation.Finder;

import java.util.ArrayList;
import java.util.List;

/**
 * A custom mode made from a photo: its picture, colours and lightness.
 */
public class ImageSelfDefine007 {
    private int id;
    private int modeId;
    private int lampType;
    private String imagePath;
    private String name1;
    private String name2;
    private int lightness;
    /**
     * Starts as an empty list rather than null, so getJColors returns a list that can be used
     * before any load.
     */
    @Finder(valueColumn = "modeId", targetColumn = "modeId")
    private List<JColor> jColors = new ArrayList<JColor>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getModeId() {
        return modeId;
    }

    public void setModeId(int modeId) {
        this.modeId = modeId;
    }

    public int getLampType() {
        return lampType;
    }

    public void setLampType(int lampType) {
        this.lampType = lampType;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getName1() {
        return name1;
    }

    public String getName2() {
        return name2;
    }

    public int getLightness() {
        return lightness;
    }

    public void setLightness(int lightness) {
        this.lightness = lightness;
    }

    public List<JColor> getJColors() {
        return jColors;
    }

    public void setJColors(List<JColor> jColors) {
        this.jColors = jColors;
    }
}
