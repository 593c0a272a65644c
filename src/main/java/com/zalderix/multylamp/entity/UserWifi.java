/*
 * Stores one Wi-Fi network's name and password next to an id as a plain bean; the password is kept
 * as given, in a String field.
 */
package com.zalderix.multylamp.entity;

/**
 * A Wi-Fi network of the user's and its saved password.
 */
public class UserWifi {
    private int id;
    private String name;
    private String password;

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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
