/*
 * One shared instance serves all callers. The five-argument send frames the bytes and passes them
 * to the three-argument send, which only wraps them in the broadcast intent. Nothing is written to
 * a socket here, so the frame goes nowhere when no transport has a receiver registered.
 */
package com.zalderix.multylamp.service;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the lamp command frames and hands them to the running transport (WifiService or
 * BluetoothLEService) by the ACTION_DATA_SEND broadcast.
 */
public class DataService {
    /** Group 0 is the default group that new lamps join; 1 to 5 are the groups a room offers. */
    public static String[] outerGroupNames = {"Default", "Group 1", "Group 2", "Group 3", "Group 4", "Group 5"};

    private static DataService instance;

    /**
     * Synchronized so that two threads calling at the same moment the first time cannot create two
     * instances.
     */
    public static synchronized DataService getInstance() {
        if (instance == null) {
            instance = new DataService();
        }
        return instance;
    }

    /**
     * Sends fe ef, length, cmd, lampId, data, checksum to the lamp at ip. The length counts the
     * bytes after it; the checksum is the inverted low byte of cmd + lampId + the data.
     */
    public void send(Context context, String ip, int cmd, int lampId, int... data) {
        // Six fixed bytes surround the data: two header bytes, length, cmd, lampId and checksum.
        // For example, cmd 228 and lampId 0 with no data give fe ef 03 e4 00 1b, because 0xe4 ^
        // 0xff is 0x1b.
        byte[] frame = new byte[6 + data.length];
        frame[0] = (byte) 0xfe;
        frame[1] = (byte) 0xef;
        frame[2] = (byte) (frame.length - 3);
        frame[3] = (byte) cmd;
        frame[4] = (byte) lampId;
        int sum = cmd + lampId;
        for (int i = 0; i < data.length; i++) {
            frame[5 + i] = (byte) data[i];
            sum += data[i];
        }
        // XOR with 0xff inverts the low eight bits; the byte cast drops the rest of sum.
        frame[frame.length - 1] = (byte) (sum ^ 0xff);
        send(context, frame, ip);
    }

    /**
     * Sends a frame that is already built to the lamp at ip.
     */
    public void send(Context context, byte[] frame, String ip) {
        Intent intent = new Intent("com.zalderix.multylamp.service.ACTION_DATA_SEND");
        intent.putExtra("cmd", frame);
        // Receivers read "ips" as an array, so the single ip is wrapped in one.
        intent.putExtra("ips", new String[]{ip});
        context.sendBroadcast(intent);
    }
}
