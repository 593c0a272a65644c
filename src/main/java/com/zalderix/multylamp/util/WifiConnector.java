/*
 * Wraps the system WifiManager, obtained from the application context, to list scan results, add
 * and join a network by name and password, and report the name of the current network.
 */
package com.zalderix.multylamp.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Scans the Wi-Fi networks and joins one.
 */
public class WifiConnector {
    private final WifiManager wifiManager;

    public WifiConnector(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public List<ScanResult> getScanResults() {
        return wifiManager.getScanResults();
    }

    /**
     * Joins the network; an empty password means an open one.
     */
    public void connect(String ssid, String password) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration takes a plain-text SSID, and a WPA passphrase, wrapped in double
        // quotes.
        config.SSID = "\"" + ssid + "\"";
        if (password == null || password.isEmpty()) {
            // KeyMgmt.NONE makes the configuration an open network, with no key.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + password + "\"";
        }
        // The order of steps is: add the configuration, drop the current link, enable the new id
        // while disabling the others (the true argument), then reconnect so the phone starts
        // joining it.
        int networkId = wifiManager.addNetwork(config);
        wifiManager.disconnect();
        wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
    }

    /**
     * The name of the network the phone is on, without quotes, or null.
     */
    public String getCurrentSsid() {
        WifiInfo info = wifiManager.getConnectionInfo();
        // getSSID wraps a plain-text name in quotes. Removing every quote also strips any quotes
        // that belong to the name itself.
        return info == null || info.getSSID() == null ? null : info.getSSID().replace("\"", "");
    }
}
