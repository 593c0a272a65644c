/*
 * Describes one lamp's state inside a scene: which lamp it is, whether it is on, its colour
 * channels and lightness, and where its marker sits on the scene picture. It is tied to its Scene
 * by sceneId, the column the scene's item list is loaded by.
 */
package com.zalderix.multylamp.entity;

/**
 * One lamp's setting in a scene, and where its marker lies on the scene's picture.
 */
public class SceneItem {
    private int id;
    /**
     * Must equal the owning Scene's sceneId, or the scene's item list will not pick this row up.
     */
    private int sceneId;
    /**
     * lampId and mac together pick out one lamp, the same pair LampManager.findLamp takes
     * elsewhere.
     */
    private int lampId;
    private String mac;
    private int intName;
    /**
     * Marker position on the scene's picture; x and y are stored as given, with no range check.
     */
    private int x;
    private int y;
    private boolean on;
    private int state;
    /**
     * Colour channels and white level are kept as ints; if one is sent through DataService.send,
     * only its low byte survives.
     */
    private int r;
    private int g;
    private int b;
    private int white;
    private int lightness;
    private int modeId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSceneId() {
        return sceneId;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public int getLampId() {
        return lampId;
    }

    public void setLampId(int lampId) {
        this.lampId = lampId;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getIntName() {
        return intName;
    }

    public void setIntName(int intName) {
        this.intName = intName;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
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

    public int getLightness() {
        return lightness;
    }

    public void setLightness(int lightness) {
        this.lightness = lightness;
    }

    public int getModeId() {
        return modeId;
    }

    public void setModeId(int modeId) {
        this.modeId = modeId;
    }
}
