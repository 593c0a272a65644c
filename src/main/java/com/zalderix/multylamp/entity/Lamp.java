/*
 * A plain data holder for one lamp, each value with a getter and setter. It records how to reach
 * the lamp (ip, mac, lampId, wifiName), where it sits (roomId, groupId, outerGroupId,
 * outerGroupName), its current state (connected, on, state, modeId, lightness, colour and white)
 * and its schedule (on and off timers, alarm, nature wake and delay-off). Nothing here checks or
 * converts values, and until they are set, strings are null, numbers are 0 and flags are false.
 */
package com.zalderix.multylamp.entity;

/**
 * A lamp as a controller reports it, with its place (room, group), name and timers.
 */
public class Lamp {
    /**
     * id and lampId are separate ints; setting one never changes the other.
     */
    private int id;
    private String name;
    /**
     * Kept apart from the string name; each has its own accessors, and neither is derived from the
     * other.
     */
    private int intName;
    private String ip;
    private String mac;
    private int lampId;
    private String wifiName;
    private int roomId;
    private int groupId;
    /**
     * The outer group is copied in as an id and a name rather than looked up from an OuterGroup,
     * so the caller has to keep the two in step.
     */
    private int outerGroupId;
    private String outerGroupName;
    /**
     * connected and on are independent flags: a lamp can be marked connected while it is off, and
     * setting one leaves the other alone.
     */
    private boolean connected;
    private boolean on;
    private int type;
    private int productType;
    private boolean hasMusic;
    /**
     * state, modeId and the colour fields are plain ints stored as given; this class does not tie
     * them together.
     */
    private int state;
    private int modeId;
    private int lightness;
    /**
     * A second lightness value, stored separately; setLightness never touches it and
     * setLightness_d never touches lightness.
     */
    private int lightness_d;
    /**
     * r, g, b and white sit side by side and are not clamped to any range here.
     */
    private int r;
    private int g;
    private int b;
    private int white;
    /**
     * Each schedule time is a string paired with its own boolean flag. They are set separately, so
     * turning a timer off keeps its time.
     */
    private String timerONTime;
    private boolean timerOnONOn;
    private String timerOFFTime;
    private boolean timerOnOFFOn;
    private String alarmTime;
    private boolean alarmOn;
    private String natureWakeTime;
    private boolean natureWakeOn;
    /**
     * Kept as a long, while the other schedule times are strings.
     */
    private long delayOFFTime;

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

    public int getIntName() {
        return intName;
    }

    public void setIntName(int intName) {
        this.intName = intName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getLampId() {
        return lampId;
    }

    public void setLampId(int lampId) {
        this.lampId = lampId;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public int getRoomId() {
        return roomId;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getOuterGroupId() {
        return outerGroupId;
    }

    public void setOuterGroupId(int outerGroupId) {
        this.outerGroupId = outerGroupId;
    }

    public String getOuterGroupName() {
        return outerGroupName;
    }

    public void setOuterGroupName(String outerGroupName) {
        this.outerGroupName = outerGroupName;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getProductType() {
        return productType;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public boolean isHasMusic() {
        return hasMusic;
    }

    public void setHasMusic(boolean hasMusic) {
        this.hasMusic = hasMusic;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getModeId() {
        return modeId;
    }

    public void setModeId(int modeId) {
        this.modeId = modeId;
    }

    public int getLightness() {
        return lightness;
    }

    public void setLightness(int lightness) {
        this.lightness = lightness;
    }

    public int getLightness_d() {
        return lightness_d;
    }

    public void setLightness_d(int lightness_d) {
        this.lightness_d = lightness_d;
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

    public String getTimerONTime() {
        return timerONTime;
    }

    public void setTimerONTime(String timerONTime) {
        this.timerONTime = timerONTime;
    }

    public boolean isTimerOnONOn() {
        return timerOnONOn;
    }

    public void setTimerOnONOn(boolean timerOnONOn) {
        this.timerOnONOn = timerOnONOn;
    }

    public String getTimerOFFTime() {
        return timerOFFTime;
    }

    public void setTimerOFFTime(String timerOFFTime) {
        this.timerOFFTime = timerOFFTime;
    }

    public boolean isTimerOnOFFOn() {
        return timerOnOFFOn;
    }

    public void setTimerOnOFFOn(boolean timerOnOFFOn) {
        this.timerOnOFFOn = timerOnOFFOn;
    }

    public String getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(String alarmTime) {
        this.alarmTime = alarmTime;
    }

    public boolean isAlarmOn() {
        return alarmOn;
    }

    public void setAlarmOn(boolean alarmOn) {
        this.alarmOn = alarmOn;
    }

    public String getNatureWakeTime() {
        return natureWakeTime;
    }

    public void setNatureWakeTime(String natureWakeTime) {
        this.natureWakeTime = natureWakeTime;
    }

    public boolean isNatureWakeOn() {
        return natureWakeOn;
    }

    public void setNatureWakeOn(boolean natureWakeOn) {
        this.natureWakeOn = natureWakeOn;
    }

    public long getDelayOFFTime() {
        return delayOFFTime;
    }

    public void setDelayOFFTime(long delayOFFTime) {
        this.delayOFFTime = delayOFFTime;
    }
}
