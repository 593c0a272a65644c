/*
 * Holds a found controller's address and ip as two plain strings with getters and setters; nothing
 * checks their format.
 */
package com.zalderix.multylamp.entity;

/**
 * A lamp controller found on the network (not stored).
 */
public class DeviceInfo {
    private String address;
    private String ip;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
