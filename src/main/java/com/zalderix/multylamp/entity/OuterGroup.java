/*
 * Holds a room's lamp group: its id, its name and the list of its lamps, kept by reference as
 * passed to setLamps. lamps stays null until it is set.
 */
package com.zalderix.multylamp.entity;

import java.util.List;

/**
 * A group of lamps inside a room (not stored).
 */
public class OuterGroup {
    private int id;
    private String name;
    private List<Lamp> lamps;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Lamp> getLamps() {
        return lamps;
    }

    public void setLamps(List<Lamp> lamps) {
        this.lamps = lamps;
    }
}
