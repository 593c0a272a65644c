/*
 * A plain data holder for one colour of a default scene: sceneId links it to its scene, r, g and b
 * hold the colour, and lightness sits beside them. Each value has a getter and a setter.
 */
package com.zalderix.multylamp.entity;

/**
 * A colour and lightness of a default scene.
 */
public class DefaultSceneColor {
    /**
     * The row's own key, separate from sceneId.
     */
    private int id;
    private int sceneId;
    private int r;
    private int g;
    private int b;
    private int lightness;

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

    public int getLightness() {
        return lightness;
    }

    public void setLightness(int lightness) {
        this.lightness = lightness;
    }
}
