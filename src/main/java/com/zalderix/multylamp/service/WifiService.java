/*
 * Three threads share the work. A daemon reader thread blocks on the UDP socket, copies each
 * datagram and posts it to a main-thread handler. readMessages and handleMessage then run on the
 * main thread, update LampManager and rebroadcast the result. Outgoing frames go through a
 * single-thread executor, so sends keep their order and stay off the main thread. The one socket,
 * made in onCreate with broadcast allowed, both sends the queries and receives the answers;
 * onDestroy closes it.
 */
package com.zalderix.multylamp.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.util.BleUtils;
import com.zalderix.multylamp.util.SettingsStore;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the Wi-Fi lamp controllers by UDP. On start and on IP_INIT it asks the network for the
 * lamps' state (228), and on SplashActivity2's connect request the picked controller's ip; it
 * reads the answers with the frame rules of BluetoothLEService.readMessage and hands them on as
 * that does; it sends every ACTION_DATA_SEND frame (none when it is null) to each of its ips. A
 * status answer ends with the controller's six MAC bytes. The address asked ("lampHost", by default the
 * network's broadcast address) and the port ("lampPort") are settings.
 */
public class WifiService extends Service {
    public static final int DEFAULT_PORT = 48899;
    private DatagramSocket socket;
    private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * IP_INIT re-queries the network, ACTION_GATT_CONNECT queries one ip, and ACTION_DATA_SEND
     * forwards its frame.
     */
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.zalderix.multylamp.service.IP_INIT".equals(intent.getAction())) {
                askState();
                return;
            }
            if ("com.zalderix.lamp.services.ACTION_GATT_CONNECT".equals(intent.getAction())) {
                // DataService broadcasts this frame as ACTION_DATA_SEND, so it comes back into
                // this same receiver and is sent from the branch below.
                DataService.getInstance().send(context, intent.getStringExtra("ip"), 228, 0);
                return;
            }
            byte[] frame = intent.getByteArrayExtra("cmd");
            if (frame == null) return;
            for (String ip : intent.getStringArrayExtra("ips")) {
                send(frame, ip);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
        } catch (IOException e) {
            Log.e("WifiService", "no UDP socket", e);
            return;
        }
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                // Closing the socket in onDestroy makes receive throw and then fails this check,
                // which ends the thread; any other receive error just retries.
                while (!socket.isClosed()) {
                    final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (IOException e) {
                        continue;
                    }
                    final String ip = packet.getAddress().getHostAddress();
                    // The next receive reuses the one buffer, so the datagram is copied before it
                    // leaves this thread.
                    final byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                    // Posting to the main looper keeps all LampManager updates and broadcasts on
                    // the main thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            readMessages(ip, data);
                        }
                    });
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
        IntentFilter filter = new IntentFilter("com.zalderix.multylamp.service.ACTION_DATA_SEND");
        filter.addAction("com.zalderix.multylamp.service.IP_INIT");
        filter.addAction("com.zalderix.lamp.services.ACTION_GATT_CONNECT");
        registerReceiver(commandReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        askState();
        return START_STICKY;
    }

    private void askState() {
        // An empty "lampHost" setting means the query goes to the whole local network.
        String host = SettingsStore.getString(this, "lampHost");
        if (host.isEmpty()) {
            DhcpInfo dhcp = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
            int broadcast = dhcp == null || dhcp.netmask == 0 ? -1 : (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            host = (broadcast & 0xff) + "." + (broadcast >> 8 & 0xff) + "." + (broadcast >> 16 & 0xff) + "." + (broadcast >> 24 & 0xff);
        }
        // Command 228 with lamp id 0 and no data is the state query; the answers come back typed
        // 0xe4, the same value.
        DataService.getInstance().send(this, host, 228, 0);
    }

    private void send(final byte[] frame, final String ip) {
        // The port is read on every send, so a changed setting applies to the next frame.
        final int port = SettingsStore.getInt(this, "lampPort", DEFAULT_PORT);
        // Socket I/O and the host lookup in getByName may not run on the main thread, hence the
        // executor; a failed send is only logged.
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.send(new DatagramPacket(frame, frame.length, InetAddress.getByName(ip), port));
                } catch (IOException e) {
                    Log.e("WifiService", "send to " + ip + " failed", e);
                }
            }
        });
    }

    /**
     * Reads the frames of one datagram; a bad header ends it, a bad checksum drops that frame.
     */
    private void readMessages(String ip, byte[] bytes) {
        // Each frame is 3 + length bytes: fe ef, length, type1, lamp id, data, checksum. For
        // example, a length of 4 means one data byte, and the next frame starts 7 bytes later.
        for (int i = 0; i + 3 <= bytes.length; ) {
            if (bytes[i] != (byte) 0xfe || bytes[i + 1] != (byte) 0xef) return;
            int length = bytes[i + 2] & 0xff;
            // A length under 3 cannot hold type1, lamp id and checksum; a frame that runs past the
            // datagram stops the loop.
            if (length < 3 || i + 3 + length > bytes.length) return;
            int type1 = bytes[i + 3] & 0xff;
            int type2 = bytes[i + 4] & 0xff;
            byte[] buf = Arrays.copyOfRange(bytes, i + 5, i + 2 + length);
            int sum = type1 + type2;
            // Adding signed bytes leaves the low eight bits the same as unsigned addition would,
            // and only those bits are compared.
            for (byte b : buf) sum += b;
            if (((sum ^ 0xff) & 0xff) == (bytes[i + 2 + length] & 0xff)) {
                handleMessage(ip, type1, type2, buf);
            }
            i += 3 + length;
        }
    }

    private void handleMessage(String ip, int type1, int lampId, byte[] buf) {
        Intent intent = new Intent();
        String mac = null;
        // Looks for the known lamp with this id behind this ip; if there is none, mac stays null
        // and the state updates below are skipped, but the broadcast still goes out.
        for (Lamp lamp : LampManager.getLampsByIp(ip)) {
            if (lamp.getLampId() == lampId) mac = lamp.getMac();
        }
        switch (type1) {
            case 0xa6:
                intent.setAction("com.zalderix.multylamp.service.ACTION_GET_SWITCH_STATE");
                // A first data byte of 0x11 means on; any other value means off.
                if (mac != null) LampManager.findLamp(lampId, mac).setOn((buf[0] & 0xff) == 0x11);
                break;
            case 0xc1:
                intent.setAction("com.zalderix.multylamp.service.ACTION_GET_LIGHTNESS");
                if (mac != null) LampManager.updateLampLightness(mac, lampId, buf);
                break;
            case 0xc7:
                intent.setAction("com.zalderix.multylamp.service.ACTION_GET_LIGHTNESS");
                if (mac != null) LampManager.updateLightnessD(mac, lampId, buf);
                break;
            case 0xe4:
                // Data bytes 12 to 17, as hex, become the MAC; a shorter answer falls back to the
                // ip as the key.
                mac = buf.length >= 18 ? BleUtils.bytesToHex(Arrays.copyOfRange(buf, 12, 18)) : ip;
                LampManager.handleLampStatus(SettingsStore.getString(this, "wifiName"), ip, mac, lampId, buf);
                Intent info = new Intent("wifiServiceGetLampUDPInfo");
                info.putExtra("ip", ip);
                info.putExtra("mac", mac);
                sendBroadcast(info);
                intent.setAction("com.zalderix.multylamp.service.ACTION_GET_SYSTEM_STATE");
                break;
            default:
                return;
        }
        intent.putExtra("data", buf);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(commandReceiver);
        if (socket != null) socket.close();
        sendExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
