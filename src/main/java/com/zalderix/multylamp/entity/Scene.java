/*
 * Holds a scene that belongs to a room, with its sort order, name, picture paths and two child
 * lists. Both lists are filled from rows whose sceneId matches this scene's, and
 * getDefaultLightness reads from the second one.
 */
package com.zalderix.multylamp.entity;

import com.lidroid.xutils.db.annotation.Finder;
import com.lidroid.xutils.db.annotation.Id;

import java.util.List;

/**
 * A scene of a room: its items for each lamp, or its default colours.
 */
public class Scene {
    @Id
    private int sceneId;
    private int roomId;
    /**
     * Sort position of the scene; this class only stores it.
     */
    private int myOrder;
    private String name;
    private String stringPath;
    private String stringBitPicPath;
    private boolean addFromControlSide;
    /**
     * Filled with every SceneItem whose sceneId equals this scene's sceneId, one entry per lamp
     * setting.
     */
    @Finder(valueColumn = "sceneId", targetColumn = "sceneId")
    public List<SceneItem> items;
    @Finder(valueColumn = "sceneId", targetColumn = "sceneId")
    public List<DefaultSceneColor> defaultSceneColors;

    public int getSceneId() {
        return sceneId;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public int getRoomId() {
        return roomId;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public int getMyOrder() {
        return myOrder;
    }

    public void setMyOrder(int myOrder) {
        this.myOrder = myOrder;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStringPath() {
        return stringPath;
    }

    public void setStringPath(String stringPath) {
        this.stringPath = stringPath;
    }

    public String getStringBitPicPath() {
        return stringBitPicPath;
    }

    public void setStringBitPicPath(String stringBitPicPath) {
        this.stringBitPicPath = stringBitPicPath;
    }

    public boolean isAddFromControlSide() {
        return addFromControlSide;
    }

    /** The lightness of the first default colour. */
    public int getDefaultLightness() {
        // Needs defaultSceneColors to be loaded and non-empty; a null or empty list throws here
        // instead of giving a default.
        return defaultSceneColors.get(0).getLightness();
    }
}
