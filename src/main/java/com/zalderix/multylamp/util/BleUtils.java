/*
 * Shared constants and helpers for the lamps' Bluetooth LE link: two characteristic UUIDs, the
 * descriptor used to switch on notifications, a hex formatter for logging packets, and a static
 * context for code that has none.
 */
package com.zalderix.multylamp.util;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

/**
 * The BLE lamps' characteristics, the application context for toasts, and log helpers.
 */
public class BleUtils {
    /** Set by MyApplication. */
    public static Context context;
    public static final UUID sendUuid = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID receiveUuid = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /** The client characteristic configuration descriptor, which switches notifications on. */
    public static final String descriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        // Masking with 0xff turns each signed byte into 0 to 255, so it prints as exactly two
        // uppercase hex digits. For example, the byte -1 gives FF.
        for (byte b : bytes) hex.append(String.format("%02X", b & 0xff));
        return hex.toString();
    }

    public static void log(String text) {
        Log.i("BleUtils", text);
    }
}
