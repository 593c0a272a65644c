/*
 * Tests the app's Bluetooth LE path on Robolectric's shadow adapter and GATT: device listing in
 * BLEDeviceListActivity, connecting and talking to lamps through BluetoothLEService, and the
 * splash screen's hand-off. The tests reach the service only through broadcasts, as the app does.
 * They then read its private gatts map to drive the shadow connections and inject lamp
 * notifications built by frame(). A wrapping GATT callback records every completed write so packet
 * sizes can be checked. setUp and tearDown reset the static protocol, product, lamp lists and the
 * flag recording whether the app switched Bluetooth on, since the tests change these static
 * fields.
 */
package com.zalderix.multylamp.ble;

import static com.zalderix.multylamp.LampRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.BluetoothLEService;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.activity.BLEDeviceListActivity;
import com.zalderix.multylamp.ui.activity.ControlActivity;
import com.zalderix.multylamp.ui.activity.SplashActivity2;
import com.zalderix.multylamp.util.BleUtils;
import com.zalderix.multylamp.WIFI_Multy_CDB.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private static final String LAMP = "00:11:22:33:44:01";
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() {
        // Every test runs under the Bluetooth protocol; tearDown puts back WIFI and the Multi
        // product.
        AppConfig.protocol = ConfigEntity.Protocol.Bluetooth;
        LampManager.clearLists();
        // Starts each test as if the app had not switched Bluetooth on itself.
        BLEDeviceListActivity.bluetoothEnabledByApp = false;
    }

    @After
    public void tearDown() {
        AppConfig.protocol = ConfigEntity.Protocol.WIFI;
        AppConfig.product = ConfigEntity.Product_Entity.Multi;
    }

    /**
     * A scan hit at -50 with no scan record and timestamp 0; only the address and name carry
     * meaning for the tests.
     */
    private static ScanResult found(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return new ScanResult(device, null, -50, 0);
    }

    @Test
    public void theDeviceListSwitchesBluetoothOnListsLampsOnceAndPassesThePickedOnes() {
        // Bluetooth starts off, so the two asserts that follow see the activity's own switching
        // on.
        shadowOf(adapter).setEnabled(false);
        BLEDeviceListActivity activity = Robolectric.buildActivity(BLEDeviceListActivity.class).setup().get();
        assertTrue(adapter.isEnabled());
        assertTrue(BLEDeviceListActivity.bluetoothEnabledByApp);
        // Three distinct addresses, one of them reported twice, yet two rows are expected: the
        // repeat is listed once and one of the other devices is left out.
        for (ScanResult result : new ScanResult[]{found(LAMP, "ELK_BLE_01"), found("00:11:22:33:44:02", "Phone"),
                found(LAMP, "ELK_BLE_01"), found("00:11:22:33:44:03", "Jellyfish 2")}) {
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        }
        // The results are queued before the state-on broadcast and the idle after it, so they are
        // in place whenever the activity acts on either.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.lv_bleList);
        assertEquals(2, list.getAdapter().getCount());
        // Checks only the row whose text starts with Jellyfish, so the address passed on should be
        // the third one.
        for (int i = 0; i < 2; i++) list.setItemChecked(i, list.getAdapter().getItem(i).toString().startsWith("Jellyfish"));
        // Menu item 1 hands the checked rows to SplashActivity2 in the address array extra.
        shadowOf(activity).clickMenuItem(1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity2.class.getName(), next.getComponent().getClassName());
        assertEquals("00:11:22:33:44:03", next.getStringArrayExtra("address")[0]);
    }

    /** A frame as the lamp sends it: fe ef, length, type1, type2, payload, checksum. */
    private static byte[] frame(int type1, int type2, int... payload) {
        // Six bytes of framing surround the payload, and the length byte counts everything after
        // the first three: frame(0xc1, 1, 50) is 7 bytes with length 4.
        byte[] frame = new byte[6 + payload.length];
        frame[0] = (byte) 0xfe;
        frame[1] = (byte) 0xef;
        frame[2] = (byte) (frame.length - 3);
        frame[3] = (byte) type1;
        frame[4] = (byte) type2;
        // The checksum sums type1, type2 and the payload, xors with 0xff, and the byte cast keeps
        // the low eight bits: for frame(0xc1, 1, 50) the sum is 244 and the checksum 11.
        int sum = type1 + type2;
        for (int i = 0; i < payload.length; i++) {
            frame[5 + i] = (byte) payload[i];
            sum += payload[i];
        }
        frame[frame.length - 1] = (byte) (sum ^ 0xff);
        return frame;
    }

    /** The service, asked to connect to these lamps as SplashActivity2 asks it. */
    private ServiceController<BluetoothLEService> connect(String... addresses) {
        // The adapter is switched on and the service only created, not started; the connect
        // broadcast, and the idle that lets its receiver run, open the connections.
        adapter.enable();
        ServiceController<BluetoothLEService> controller = Robolectric.buildService(BluetoothLEService.class).create();
        app.sendBroadcast(new Intent("com.zalderix.lamp.services.ACTION_GATT_CONNECT").putExtra("address", addresses));
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The lamp's GATT service: its send and its receive characteristic. */
    private static BluetoothGattService lampService() {
        // The service UUID is random each time, so the lamp can only be recognised by its two
        // characteristics.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic send = new BluetoothGattCharacteristic(BleUtils.sendUuid, BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        BluetoothGattCharacteristic receive = new BluetoothGattCharacteristic(BleUtils.receiveUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        send.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUtils.descriptorUuid), 0));
        receive.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUtils.descriptorUuid), 0));
        service.addCharacteristic(send);
        service.addCharacteristic(receive);
        return service;
    }

    @Test
    public void theServiceConnectsReadsStatusAndWritesInPackets() throws Exception {
        ServiceController<BluetoothLEService> controller = connect(LAMP);
        // The service keeps one BluetoothGatt per address in its private gatts field; the test
        // drives these through their shadows.
        Map<String, BluetoothGatt> gatts = ReflectionHelpers.getField(controller.get(), "gatts");
        BluetoothGatt gatt = gatts.get(LAMP);
        BluetoothGattService service = lampService();
        BluetoothGattCharacteristic receive = service.getCharacteristic(BleUtils.receiveUuid);
        shadowOf(gatt).addDiscoverableService(service);
        final List<byte[]> written = new ArrayList<>();
        // The service's own callback is kept and wrapped, so every event still reaches it while
        // completed writes are recorded on the way.
        final BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                callback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                callback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
                callback.onCharacteristicChanged(g, characteristic);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                synchronized (written) {
                    // A copy of the value, so a later setValue on the same characteristic cannot
                    // change what was recorded; the lock guards the list that the waitFor checks
                    // read.
                    written.add(characteristic.getValue().clone());
                }
                callback.onCharacteristicWrite(g, characteristic, status);
            }
        });
        // Reporting the connection leads to service discovery; the first write the service makes
        // afterwards must carry 0xe4 at index 3, the type1 of the status frame used below.
        shadowOf(gatt).notifyConnection(LAMP);
        waitFor(() -> written.size() == 1);
        assertEquals(0xe4, written.get(0)[3] & 0xff);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.zalderix.multylamp.service.ACTION_GATT_CONNECTED".equals(i.getAction())));

        // A status frame of 13 bytes with length byte 10; its sum 0x1e3 leaves checksum byte 0x1c.
        byte[] status = frame(0xe4, 1, 0x11, 90, 0, 0, 0, 2, 0x91);
        byte[] bad = frame(0xe4, 2, 0x11, 90, 0, 0, 0, 2, 0x91);
        // Raising the last byte by one makes this frame's checksum wrong.
        bad[bad.length - 1]++;
        // Android hands each notification of the lamp to the connection's callback.
        for (byte[] notification : new byte[][]{bad, Arrays.copyOfRange(status, 0, 5), Arrays.copyOfRange(status, 5, status.length)}) {
            receive.setValue(notification);
            callback.onCharacteristicChanged(gatt, receive);
        }
        waitFor(() -> LampManager.newLamps.size() == 1);
        // The extra 100 ms give a second lamp time to appear; only one may be there, with id 1 and
        // lightness 90 from the good frame.
        Thread.sleep(100);
        assertEquals(1, LampManager.newLamps.size());
        Lamp lamp = LampManager.newLamps.get(0);
        assertEquals(1, lamp.getLampId());
        assertEquals(90, lamp.getLightness());
        assertEquals(LAMP, lamp.getMac());
        // Brightness reports of a lamp that is not yet in lamps are read and passed on.
        for (byte[] report : new byte[][]{frame(0xc1, 1, 50), frame(0xc7, 1, 60)}) {
            receive.setValue(report);
            callback.onCharacteristicChanged(gatt, receive);
        }
        // Two broadcasts are expected, one per report, whichever of the two type1 values it
        // carries.
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.zalderix.multylamp.service.ACTION_GET_LIGHTNESS".equals(i.getAction())).count() == 2);

        // Nineteen payload values become two writes of 18 and 7 bytes; 25 bytes is six more than
        // 19, the same framing overhead frame() adds, so the frame is cut after 18 bytes.
        int[] long19 = new int[19];
        DataService.getInstance().send(app, LAMP, 161, 1, long19);
        waitFor(() -> written.size() == 3);
        assertEquals(18, written.get(1).length);
        assertEquals(7, written.get(2).length);
        // A write the lamp's connection refuses while busy does not stop the next one.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        DataService.getInstance().send(app, LAMP, 162, 1, 50);
        // The idle and 100 ms sleep let the refused write run its course before writes succeed
        // again; written must then reach 4 once the next send goes through.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        DataService.getInstance().send(app, LAMP, 162, 1, 60);
        waitFor(() -> written.size() == 4);

        // With the flag cleared, destroying the service must leave Bluetooth on.
        BLEDeviceListActivity.bluetoothEnabledByApp = false;
        controller.destroy();
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void waitingLampsConnectOneByOneAndALampTheUserDisconnectsStaysOff() throws Exception {
        String second = "00:11:22:33:44:02", third = "00:11:22:33:44:03";
        // Three lamps are asked for at once, but only the first gets a connection straight away.
        ServiceController<BluetoothLEService> controller = connect(LAMP, second, third);
        Map<String, BluetoothGatt> gatts = ReflectionHelpers.getField(controller.get(), "gatts");
        BluetoothGatt gatt = gatts.get(LAMP);
        // The first lamp offers an unrelated service ahead of the lamp service; its reported
        // connection opens the second lamp's connection but not yet the third's.
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(gatt).addDiscoverableService(lampService());
        shadowOf(gatt).notifyConnection(LAMP);
        assertTrue(gatts.containsKey(second));
        assertFalse(gatts.containsKey(third));
        // The second lamp offers no lamp service at all, yet reporting its connection still moves
        // on to the third.
        shadowOf(gatts.get(second)).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(gatts.get(second)).notifyConnection(second);
        assertTrue(gatts.containsKey(third));

        // ACTION_CHANGE_BLE for the first lamp; after the idle and a 200 ms wait, the same
        // BluetoothGatt object must still be in the map, so no new connection replaced it.
        app.sendBroadcast(new Intent("com.zalderix.lamp.services.ACTION_CHANGE_BLE").putExtra("address", LAMP));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        assertSame(gatt, gatts.get(LAMP));
        controller.destroy();
    }

    @Test
    public void theServiceSwitchesBluetoothOffOnlyWhenTheAppSwitchedItOn() {
        // The app is marked as having switched Bluetooth on, so destroying even a service never
        // asked to connect must switch it off.
        adapter.enable();
        BLEDeviceListActivity.bluetoothEnabledByApp = true;
        Robolectric.buildService(BluetoothLEService.class).create().destroy();
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void singleLampAndTestProductsOpenTheirScreenWithTheConnectedLamps() {
        // The Test product reads its lamp from lamps and SingleLamp from newLamps; both must open
        // ControlActivity with that one connected lamp selected.
        for (ConfigEntity.Product_Entity product : new ConfigEntity.Product_Entity[]{ConfigEntity.Product_Entity.SingleLamp,
                ConfigEntity.Product_Entity.Test}) {
            AppConfig.product = product;
            // Lists are cleared each round, so the second product starts without the first round's
            // lamp.
            LampManager.clearLists();
            Lamp lamp = new Lamp();
            lamp.setConnected(true);
            (product == ConfigEntity.Product_Entity.Test ? LampManager.lamps : LampManager.newLamps).add(lamp);
            SplashActivity2 splash = Robolectric.buildActivity(SplashActivity2.class).setup().get();
            // The system-state broadcast, followed by 200 ms of looper time, is what moves the
            // splash screen on.
            app.sendBroadcast(new Intent("com.zalderix.multylamp.service.ACTION_GET_SYSTEM_STATE"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals(ControlActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            assertEquals(1, LampManager.selectedLamps.size());
        }
    }

    @Test
    public void leavingSplash2WithoutAReportStopsTheService() {
        // Bluetooth is on and marked as the app's; closing SplashActivity2 before any report must
        // stop BluetoothLEService and switch Bluetooth off.
        adapter.enable();
        BLEDeviceListActivity.bluetoothEnabledByApp = true;
        Robolectric.buildActivity(SplashActivity2.class).setup().destroy();
        assertEquals(BluetoothLEService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(adapter.isEnabled());
    }
}
