/*
 * Runs a bound Android service that keeps GATT connections to several lamp devices, keyed by
 * device address, sends command bytes to them and decodes framed replies. Commands arrive as
 * broadcasts handled by commandReceiver. Connect requests queue addresses and connect them one at
 * a time, and each next address starts after the previous one finishes service discovery. Outgoing
 * bytes go straight to the write characteristic when they fit one 18-byte packet and no write is
 * in flight; otherwise they go into a per-address send buffer that flushBuffers drains one packet
 * per write callback. Incoming notifications fill a per-address receive buffer and wake that
 * address's reader thread, which parses frames, updates LampManager and rebroadcasts the result.
 */
package com.zalderix.multylamp.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.zalderix.multylamp.util.BleUtils;
import com.zalderix.multylamp.util.FileLog;
import com.zalderix.multylamp.util.RingBuffer;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.ui.activity.BLEDeviceListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BluetoothLEService extends Service {
    private final static String TAG = BluetoothLEService.class.getSimpleName();

    /**
     * Used in broadcastCharacteristic to choose how the value goes into the extra, and in
     * setNotification to decide when the notification descriptor is written.
     */
    public final static UUID dataUuid = BleUtils.sendUuid;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Holds only the callback made by the latest connect call; each connection keeps its own
     * instance through its GATT object.
     */
    private GattCallback gattCallback;

    /**
     * Cleared by close; the reconnect loop stops retrying once this is false.
     */
    private boolean running = true;

    /**
     * 每个连接设备的状态
     */
    private Map<String, BluetoothGatt> gatts = new HashMap<>();
    /**
     * Per-address BluetoothProfile state. STATE_CONNECTED is set only after both characteristics
     * are found in onServicesDiscovered, and STATE_DISCONNECTING marks a disconnect asked for
     * through disconnect.
     */
    private Map<String, Integer> connectionStates = new HashMap<>();
    /**
     * Filled during service discovery; sendBytes can write directly only when the address has an
     * entry here.
     */
    public Map<String, BluetoothGattCharacteristic> writeCharacteristics = new HashMap<>();

    /**
     * Reconnect loops share one thread, so a second dropped device's loop waits until the first
     * loop ends.
     */
    ExecutorService reconnectExecutor = Executors.newSingleThreadExecutor();
    /**
     * Fills send buffers in submission order, so buffered bytes and the flush queued after them
     * keep their order.
     */
    ExecutorService writeExecutor = Executors.newSingleThreadExecutor();
    /**
     * Makes broadcast send commands reach sendBytes one at a time, in arrival order.
     */
    ExecutorService sendExecutor = Executors.newSingleThreadExecutor();
    //是否可以发送
    private boolean canSend = true;

    /**
     * One reader thread per address, started in connect and looping while reading is true.
     */
    private Map<String, Thread> readThreads = new HashMap<>();
    /**
     * Bytes received by notification, waiting to be framed by readMessage.
     */
    private Map<String, RingBuffer> receiveBuffers = new HashMap<>();
    /**
     * Bytes held while a write is in flight, or because they are too long for one packet.
     */
    private Map<String, RingBuffer> sendBuffers = new HashMap<>();
    //每个连接的锁
    private Map<String, Object> locks = new HashMap<>();
    //正在连接的
    private List<String> pendingAddresses = new ArrayList<>();

    /**
     * Returned from onBind to bound clients.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Loop condition of every MessageReader thread.
     */
    private boolean reading = true;

    /**
     * Handles the three actions registered in createIntentFilter; each branch returns, so only one
     * runs per intent.
     */
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.zalderix.multylamp.service.ACTION_DATA_SEND".equals(action)){
                final byte[] cmd = intent.getByteArrayExtra("cmd");
                // Only the first address in the ips array is used, so the array must be present
                // and non-empty.
                final String ip = intent.getStringArrayExtra("ips")[0];
                sendExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        sendBytes(cmd,ip);
                        try {
                        Thread.sleep(1);
                        } catch (InterruptedException e) {
                        e.printStackTrace();
                        }
                    }
                });
                return;
            }

            // New addresses are appended to pendingAddresses and connect is called on the queue
            // head, which may be an address queued by an earlier intent; the rest connect from
            // onServicesDiscovered as each head finishes.
            if("com.zalderix.lamp.services.ACTION_GATT_CONNECT".equals(action)){
                Log.i("","receive connect action");
                String[] addresses = intent.getStringArrayExtra("address");
                for(int i=0;i<addresses.length;i++){
                    pendingAddresses.add(addresses[i]);
                }
                connect(pendingAddresses.get(0));
                return;
            }

            if("com.zalderix.lamp.services.ACTION_CHANGE_BLE".equals(action)) {
                String address = intent.getStringExtra("address");
                // Goes through disconnect so the state is marked and no reconnect loop follows.
                disconnect(address);
                return;
            }
        }
    };

    /**
     * Offers bytes one at a time; a byte refused by a full buffer is logged and dropped, and the
     * later bytes are still offered.
     */
    private void writeToBuffer(RingBuffer buffer, byte[] bytes) {
        for(int i=0;i<bytes.length;i++) {
            if(!buffer.offer(bytes[i])) {
                Log.e(TAG, "buffer is out of memory!!!!");
            }
        }
    }

    /**
     * Largest payload sent in one characteristic write; longer data goes through the send buffer
     * in chunks of this size.
     */
    private final int packetSize = 18;
    /**
     * Takes one of three paths: buffer when a write is already in flight, buffer and schedule a
     * flush when the data exceeds packetSize, or write directly. The direct write clears canSend
     * until onCharacteristicWrite sets it again and flushes. Data for an address that connect
     * never set up has no send buffer and is ignored. Example: 40 bytes with canSend true are
     * buffered, then flushBuffers sends 18, the write callback sends the next 18, then the last 4.
     */
    private void sendBytes(final byte[] bytes,final String address) {
        final RingBuffer sendBuffer = sendBuffers.get(address);
        if (sendBuffer != null) {
            // canSend is shared by all addresses, so a write in flight to one device makes data
            // for every other device go to the buffer too.
            if (!canSend) {
                Log.i("","处于不可发送状态，写入数据被存到缓存buffer：" + BleUtils.bytesToHex(bytes));
                for(int i = 0 ; i < bytes.length; i++) {
                    final int pos = i;
                    // Each byte is queued as its own task, so it lands behind bytes from earlier
                    // calls; these are sent by the flush that follows the pending write's
                    // callback.
                    writeExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            sendBuffer.offer(bytes[pos]);
                        }
                    });
                }
            } else if(bytes.length > packetSize) {
                Log.i("","数据长度过大，写入数据被存到缓存buffer：" + BleUtils.bytesToHex(bytes));
                for(int i = 0 ; i < bytes.length; i++) {
                    final int pos = i;
                    writeExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            sendBuffer.offer(bytes[pos]);
                        }
                    });
                }
                // The bytes are buffered on writeExecutor, so the flush waits there behind them.
                writeExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        flushBuffers();
                    }
                });
            } else {
                BluetoothGattCharacteristic writeCharacteristic = writeCharacteristics.get(address);
                BluetoothGatt gatt = gatts.get(address);
                if (gatt != null && writeCharacteristic != null) {
                    // Blocks further direct writes to any device until onCharacteristicWrite
                    // reports this one.
                    canSend = false;
                    writeCharacteristic.setValue(bytes);
                    // A write refused while another GATT operation runs gets no callback, so
                    // sending is allowed again at once.
                    if (!gatt.writeCharacteristic(writeCharacteristic)) canSend = true;
                    BleUtils.log(address + "发送数据：" + BleUtils.bytesToHex(bytes));
                    FileLog.write(address + "发送数据：" + BleUtils.bytesToHex(bytes));
                } else {
                    BleUtils.log(address + "发送数据错误！mBluetoothGatt==null 或者 mNotifyCharacteristic==null");
                }
            }
        }
    }

    /**
     * Reader loop for one address. While holding that address's lock, it parses a frame once at
     * least three bytes are buffered; otherwise it waits for onCharacteristicChanged to notify.
     * The lock is looked up from locks on each turn.
     */
    private class MessageReader implements Runnable {
        private String address;
        public MessageReader(String address,Object lock) {
            this.address = address;
        }
        @Override
        public void run() {
            while(reading){
                final Object lock = locks.get(address);
                synchronized (lock) {
                    try {
                        RingBuffer buffer = receiveBuffers.get(address);
                        if (buffer == null) lock.wait();
                        System.out.println("buffer.size:" + buffer.size());
                        // Three bytes cover both header bytes and the length byte; readMessage
                        // then waits inside this same lock for the rest of the frame.
                        if (buffer.size() >= 3) {
                            readMessage(address);
                        } else {
                            lock.wait();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            Log.e("BlueToothTool", "no more data,waiting");
                            lock.wait();
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * For the dataUuid characteristic the extra holds the value read as a string from offset 0.
     * For any other characteristic it holds the text, a newline, then each byte as two hex digits
     * and a space; for example, bytes 0x41 0x0A give "A\n" then "\n41 0A ". A null or empty value
     * from another characteristic sends the intent without the extra.
     */
    private void broadcastCharacteristic(final String action,final BluetoothGattCharacteristic characteristic) {
            final Intent intent = new Intent(action);
        if (dataUuid.equals(characteristic.getUuid())) {
            intent.putExtra("com.zalderix.multylamp.service.EXTRA_DATA", characteristic.getStringValue(0));
        }
        else {
            // For all other characteristics, writes the data as text followed by HEX.
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for(byte byteChar : data){
                    stringBuilder.append(String.format("%02X ", byteChar));
                }
                intent.putExtra("com.zalderix.multylamp.service.EXTRA_DATA", new String(data) + "\n" +
                        stringBuilder.toString());
            }
        }
        sendBroadcast(intent);

    }

    /**
     * Has no methods of its own; binding only hands it to the client.
     */
    public class LocalBinder extends Binder {
    }

    /**
     * Replaces any earlier characteristic stored for the address.
     */
    public void setWriteCharacteristic(String address,BluetoothGattCharacteristic characteristic) {
        writeCharacteristics.put(address, characteristic);
    }

    /**
     * Turns on local delivery of notifications. Only for the dataUuid characteristic is the enable
     * value also written to its descriptor; other characteristics get local delivery only. Returns
     * early when the adapter or the address's GATT is missing.
     */
    public void setNotification(String address, BluetoothGattCharacteristic characteristic, boolean flag) {
        BluetoothGatt gatt = gatts.get(address);
        if (bluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        gatt.setCharacteristicNotification(characteristic, flag);
        if (dataUuid.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic
                    .getDescriptor(UUID.fromString(BleUtils.descriptorUuid));
            descriptor
                    .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Fetches the manager once and the adapter on every call. A false result leaves
     * bluetoothAdapter null, which makes connect, disconnect and setNotification return early.
     */
    public boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Toast.makeText(this,"bluetooth初始化失败",Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this,"不能获得bluetoothAdapter",Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Refuses when six or more GATT devices are already connected, and returns true without new
     * work when the address is among them. Otherwise it closes any old GATT for the address and
     * opens a new one without auto-connect. It records STATE_CONNECTING and, on the first connect
     * for an address, creates its lock, buffers and reader thread. The remaining steps run in
     * GattCallback.
     */
    public boolean connect(String address) {
        if ( bluetoothAdapter == null || address == null) {
            Log.e("","error! mBluetoothAdapter == null");
            return false;
        }
        Log.i("","begin connect--address:" + address);

        List<BluetoothDevice> devices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        if(devices != null) {
            if(devices.size() >= 6) {
                Log.e("","connected device is too much! ignore this connection");
                return false;
            }
            for(int i=0;i<devices.size();i++) {
                Log.i("","connected device:" + devices.get(i).getName() + "  "
                        + devices.get(i).getAddress());
                if(devices.get(i).getAddress().equals(address)) {
                    return true;
                }
            }
        }

            // An earlier GATT object for the address is released before connectGatt replaces it in
            // gatts.
            BluetoothGatt gatt = gatts.get(address);
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }


        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.e("device of null", "device of null");
            return false;
        }
        gattCallback = new GattCallback(address);
        Log.i("", "begin create mBluetoothGatt for connection.");
        gatt = device.connectGatt(this, false, gattCallback);
        gatts.put(address,gatt);
        connectionStates.put(address,BluetoothProfile.STATE_CONNECTING);
        // Per-address resources are created once and kept across reconnects, so bytes already
        // buffered survive a reconnect.
        if(locks.get(address) == null) {
            Object lock = new Object();
            Thread readThread = new Thread(new MessageReader(address,lock));
            readThreads.put(address, readThread);
            locks.put(address, lock);
            RingBuffer receiveBuffer = new RingBuffer();
            receiveBuffers.put(address, receiveBuffer);
            RingBuffer sendBuffer = new RingBuffer();
            sendBuffers.put(address, sendBuffer);
            readThread.start();
        }
        return true;
    }

    /*关闭服务*/
    public void close() {
        // Once running is false, reconnect loops end at their next check.
        running = false;
        for(String address : gatts.keySet()) {
            BluetoothGatt gatt = gatts.get(address);
            if (gatt == null) {
                return;
            }
            gatt.disconnect();
            gatt.close();
        }
        // With the adapter null, connect and disconnect do nothing afterwards.
        bluetoothAdapter = null;
        Log.i("", "mBluetoothGatt closed");

    }

    public void disconnect(String address) {
        BluetoothGatt gatt = gatts.get(address);
        if (bluetoothAdapter == null || gatt == null) {
            return;
        }
        // Marks a disconnect asked for, which the connection callback does not follow by reconnecting.
        connectionStates.put(address, BluetoothProfile.STATE_DISCONNECTING);
        gatt.disconnect();
    }

    /**
     * Bound to the one address given at construction; it looks up state by that address, not by
     * the gatt argument.
     */
    class GattCallback extends BluetoothGattCallback {
        private String address;
        public GattCallback(String address) {
            this.address = address;
        }
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");
                Log.i(TAG, "Attempting to start service");
                // Discovery leads to onServicesDiscovered, where the connection is counted as
                // complete.
                gatts.get(address).discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Reads whether disconnect asked for this before the state is overwritten.
                boolean asked = Integer.valueOf(BluetoothProfile.STATE_DISCONNECTING).equals(connectionStates.get(address));
                connectionStates.put(address,BluetoothProfile.STATE_DISCONNECTED);
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastAction("com.zalderix.multylamp.service.ACTION_GATT_DISCONNECTED");
                gatts.get(address).close();
                // A disconnect that was not asked for retries connect every 6 seconds until the
                // state is STATE_CONNECTED or close runs. connect returns at once for a device
                // that is already connected, so the loop keeps going until discovery marks it
                // connected.
                if (!asked) reconnectExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        while(connectionStates.get(address) != BluetoothProfile.STATE_CONNECTED && running) {
                            BluetoothLEService.this.connect(address);
                            try {
                                Thread.sleep(6000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }

        @Override
        // 结果回调
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastAction("com.zalderix.multylamp.service.ACTION_GATT_SERVICES_DISCOVERED");

                List<BluetoothGattService> gattServices = getServices(address);
                BleUtils.log("gattServices.length:" + gattServices.size());
                for( BluetoothGattService gattService : gattServices){
                    BleUtils.log("gattServices.uuid:" + gattService.getUuid().toString());

                    List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                            .getCharacteristics();
                    BleUtils.log("gattCharacteristics.size:" + gattCharacteristics.size());
                    // Matches are counted per service; a single service holding both the send and
                    // receive characteristics marks the device connected.
                    int checked = 0;
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        String uuidStr = gattCharacteristic.getUuid().toString();
                        BleUtils.log("gattCharacteristic.getUuid():" + uuidStr);

                        if (uuidStr.equalsIgnoreCase(BleUtils.sendUuid.toString())) {
                            BleUtils.log("找到固定UUID的发送服务");
                            setWriteCharacteristic(address,gattCharacteristic);
                            checked++;
                            continue;
                        }
                        if (uuidStr.equalsIgnoreCase(BleUtils.receiveUuid.toString())) {
                            BleUtils.log("找到固定UUID的接收服务");
                            setNotification(address,gattCharacteristic, true);
                            checked++;
                            continue;
                        }
                    }

                    if(checked >= 2) {
                        connectionStates.put(address, BluetoothProfile.STATE_CONNECTED);
                        broadcastAction("com.zalderix.multylamp.service.ACTION_GATT_CONNECTED");
                        // Sending is opened again for all devices, and DataService sends a first
                        // command to the new connection.
                        canSend = true;
                        DataService.getInstance().send(BluetoothLEService.this, address, 228, 0);
                    }
                }
                // Once per device, however many services it has: the next waiting address connects.
                if(pendingAddresses.size() > 0) {
                    // Drops the queue head and connects the next address; a failed discovery takes
                    // the else branch and leaves the queue where it is.
                    pendingAddresses.remove(0);
                }
                if(pendingAddresses.size() > 0) {
                    connect(pendingAddresses.get(0));
                }
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }


        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) { //获取Rssi 成功后回调
            System.out.println("rssi = " + rssi);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Every notification is first broadcast raw, then appended to the receive buffer, and
            // the reader is woken.
            broadcastCharacteristic("com.zalderix.multylamp.service.ACTION_DATA_AVAILABLE", characteristic);

            if(characteristic.getValue() != null) {
                byte[] bytes = characteristic.getValue();
                System.out.println("收到数据："+ BleUtils.bytesToHex(bytes));
                FileLog.write("收到数据："+ BleUtils.bytesToHex(bytes));
                RingBuffer receiveBuffer = receiveBuffers.get(address);
                final Object lock = locks.get(address);
                writeToBuffer(receiveBuffer, characteristic.getValue());
                // notify must run while holding the lock; the woken reader, in MessageReader or
                // readMessage, checks the buffer size again.
                synchronized (lock) {
                    lock.notify();
                }
            }
        }
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            System.out.println("--------write success----- status:" + status);
            // Runs whatever the write status is: sending opens again and the next buffered packet
            // goes out, so flushes chain until the buffers are empty.
            canSend = true;
            flushBuffers();

        }
    }

    /**
     * Sends at most one packet per call, from the first address in gatts iteration order that has
     * buffered bytes. Up to packetSize bytes are drained whole; more are split by polling exactly
     * packetSize bytes. If canSend is false, sendBytes puts the packet back at the end of that
     * buffer.
     */
    private void flushBuffers() {
        for(String address : gatts.keySet()) {
            RingBuffer buffer = sendBuffers.get(address);
            if(buffer.size() > 0) {
                if(buffer.size() <= packetSize) {
                    sendBytes(buffer.drain(), address);
                } else {
                    byte[] bytes = new byte[packetSize];
                    for (int i=0;i<bytes.length;i++){
                        try{
                            bytes[i] = buffer.poll();
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    sendBytes(bytes,address);
                }
                break;
            }
        }
    }

    /**
     * Parses one frame: header bytes 0xfe and 0xef, a length byte, then type1, type2, payload and
     * checksum. It is called with the address's lock held, so lock.wait releases the lock until
     * more bytes arrive. A wrong header byte is consumed and dropped, so the next call starts one
     * byte further on.
     */
    private void readMessage(String address) {
        RingBuffer buffer = receiveBuffers.get(address);
        Object lock = locks.get(address);
        BleUtils.log("start read message");
        byte head = buffer.poll();
        if (head != (byte) 0xfe) {
            BleUtils.log("包头1错误！！");
            return;
        }
        byte head2 = buffer.poll();
        if (head2 != (byte) 0xef) {
            BleUtils.log("包头2错误！！");
            return;
        }
        // The length counts everything after itself: two type bytes, the payload and the checksum.
        // So the payload is length - 3; a length of 5 gives 2 payload bytes.
        int length = buffer.poll() & 0xff;
        Log.i("","length:" + length);
        // 一定要读大于或者等于length个字节
        while (buffer.size() < length) {
            try {
                Log.e("BlueToothTool", "no more data,waiting");
                lock.wait();
                BleUtils.log("continue read message");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.i("","buffer.size is enough");
        int type1 = buffer.poll() & 0xff;
        Log.i("","type1:" + type1);
        int type2 = buffer.poll() & 0xff;
        Log.i("","type2:" + type2);
        byte[] buf = new byte[length - 3];
        int bufsum = 0;
        for (int i = 0; i < buf.length; i++) {
            buf[i] = buffer.poll();
            // Payload bytes are added as signed values, so 0x80 adds -128.
            bufsum += buf[i];
        }
        Log.i("","buf:" + bufsum);

        int checksum = buffer.poll() & 0xff;
        Log.i("","checksum:" + checksum);
        int check = (type1 + type2 + bufsum);
        // The checksum is type1 + type2 + payload sum, inverted and cut to its low byte. Example:
        // type1 0xC1 (193), type2 0x01 and payload 0x10 give 210 (0xD2), which inverts to 0x2D.
        int expectedChecksum = (check ^ 0xff) & (0xff);

        Log.i("","checksum_should:" + expectedChecksum);
        // On a mismatch the frame's bytes are already consumed and nothing is broadcast.
        if (checksum != expectedChecksum) {
            BleUtils.log("校验错误！！ 应该为：" + Integer.toHexString(expectedChecksum));
            return;
        }

        Intent lampIntent = new Intent();
        String str = "";

        // type1 picks the broadcast action, and some codes also update LampManager, with type2 and
        // the address passed along.
        switch (type1) {
            case 0x90:
                lampIntent.setAction("com.zalderix.multylamp.service.ACTION_LAMP_TYPE");
                List<Lamp> lamps = LampManager.lamps;
                for(int i=0;i< lamps.size(); i++) {
                    // The first payload byte becomes the type of every lamp, not only lamps of
                    // this address.
                    lamps.get(i).setType(buf[0] & 0xff);
                }
                break;
            case 0xa6:
                lampIntent.setAction("com.zalderix.multylamp.service.ACTION_GET_SWITCH_STATE");
                Lamp lamp = LampManager.findLamp(type2,address);
                // The switch counts as on only when the first payload byte is 0x11.
                boolean switchedOn = (buf[0]&0xff) == 0x11;
                if (lamp != null) lamp.setOn(switchedOn);
                break;
            case 0xC1:
                lampIntent.setAction("com.zalderix.multylamp.service.ACTION_GET_LIGHTNESS");
                LampManager.updateLampLightness(address,type2, buf);
                break;
            case 0xC7:
                lampIntent.setAction("com.zalderix.multylamp.service.ACTION_GET_LIGHTNESS");
                LampManager.updateLightnessD(address,type2, buf);
                break;

            case 0xc2:
                lampIntent.setAction("com.zalderix.multylamp.service.ACTION_GET_COLOR_TEM");
                break;
            case 0xc3:
                lampIntent.setAction("com.zalderix.multylamp.service.ACTION_GET_MODE");
                break;
            case 0xc4:
                lampIntent.setAction("com.zalderix.multylamp.service.ACTION_GET_MODE_SPEED");
                break;
            case 0xe4:
                Log.i("","GET_SYSTEM_STATE");
                lampIntent.setAction("com.zalderix.multylamp.service.ACTION_GET_SYSTEM_STATE");
                LampManager.handleLampStatus("WifiNameNoUse",address,address,type2,buf);
                break;

            // An unknown code is still broadcast, but the intent has no action.
            default:
                break;
        }

        Log.i("","afterSwitch");
        lampIntent.putExtra("data", buf);
        BluetoothLEService.this.sendBroadcast(lampIntent);
        for (int i = 0; i < buf.length; i++) {
            str += " " + Integer.toHexString(buf[i] & 0xff);
        }

        BleUtils.log("解析数据：0x " + Integer.toHexString(type1) + " "
                + Integer.toHexString(type2) + str + " "
                + Integer.toHexString(checksum));
    }

    private static IntentFilter createIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // The data-send action uses a different package prefix from the other two actions, and
        // senders must use these exact strings.
        intentFilter.addAction("com.zalderix.multylamp.service.ACTION_DATA_SEND");
        intentFilter.addAction("com.zalderix.lamp.services.ACTION_GATT_CONNECT");
        intentFilter.addAction("com.zalderix.lamp.services.ACTION_CHANGE_BLE");
        return intentFilter;
    }

    private void broadcastAction(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("","Service onCreate");
        initialize();
        // From Android 13 the receiver is registered as not exported, so only broadcasts from this
        // app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(commandReceiver, createIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(commandReceiver, createIntentFilter());
        }
    }

    @Override
    public void onDestroy() {
        this.unregisterReceiver(commandReceiver);
        // Bluetooth is turned off only when BLEDeviceListActivity records that the app turned it
        // on.
        if(BLEDeviceListActivity.bluetoothEnabledByApp) {
            if(bluetoothAdapter != null) {
                bluetoothAdapter.disable();
            }
        }
        close();
        super.onDestroy();
        Log.i(BluetoothLEService.class.getSimpleName(),"service is destroyed");

        // Of the three executors, only reconnectExecutor is shut down here.
        reconnectExecutor.shutdown();
    }

    /**
     * Returns null for an unknown address; otherwise the services that discovery has found so far.
     */
    public List<BluetoothGattService> getServices(String address) {
        BluetoothGatt gatt = gatts.get(address);
        if(gatt == null) return null;
        return gatt.getServices();
    }

}
