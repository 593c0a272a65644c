/*
 * Holds only an integer id for a group of lamps inside a controller.
 */
package com.zalderix.multylamp.entity;

/**
 * A group of lamps inside a controller.
 */
public class InnerGroup {
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
