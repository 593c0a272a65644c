/*
 * Scans for BLE lamps while the screen is open and lists each matching device once in a
 * multiple-choice list. If Bluetooth is off, it asks the adapter to turn on and starts scanning
 * only when the state broadcast reports STATE_ON. The menu's Next item collects the ticked
 * devices' addresses in list order; with none ticked, the screen stays open. The scan is stopped
 * and the receiver removed in onDestroy.
 */
package com.zalderix.multylamp.ui.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.core.LampManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The BLE lamps in range (those LampManager.isSupportedDeviceName accepts), each once. The lamps
 * ticked go on to SplashActivity2 as "address". Bluetooth is switched on when it is off, and
 * bluetoothEnabledByApp records that, so that it is switched off again with the app.
 */
public class BLEDeviceListActivity extends BaseActivity {
    public static boolean bluetoothEnabledByApp;
    private BluetoothAdapter bluetoothAdapter;
    private ListView listView;
    /**
     * devices and names are filled together, so one list position indexes both.
     */
    private final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    private final List<String> names = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // The advertised name in the scan record is preferred; the device's own name is used
            // when the record has none.
            String name = result.getScanRecord() != null && result.getScanRecord().getDeviceName() != null
                    ? result.getScanRecord().getDeviceName() : device.getName();
            // BluetoothDevice equality goes by address, so repeated scan results for one lamp add
            // nothing.
            if (LampManager.isSupportedDeviceName(name) && !devices.contains(device)) {
                devices.add(device);
                names.add(name + "  " + device.getAddress());
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // enable() only starts turning Bluetooth on, so scanning waits for this broadcast; any
            // later switch-on also restarts the scan.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) startScan();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_device_list);
        showToolbar(R.string.DeviceList);
        listView = findViewById(R.id.lv_bleList);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names);
        listView.setAdapter(adapter);
        bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        if (bluetoothAdapter.isEnabled()) {
            startScan();
        } else {
            bluetoothEnabledByApp = true;
            bluetoothAdapter.enable();
        }
    }

    private void startScan() {
        bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is matched in onOptionsItemSelected; SHOW_AS_ACTION_ALWAYS keeps the item on
        // the toolbar.
        menu.add(0, 1, 1, getString(R.string.Next)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != 1) return super.onOptionsItemSelected(item);
        List<String> addresses = new ArrayList<String>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        // Positions that were never ticked read false, so only ticked devices are kept.
        for (int i = 0; i < devices.size(); i++) if (checked.get(i)) addresses.add(devices.get(i).getAddress());
        if (!addresses.isEmpty()) {
            startActivity(new Intent(this, SplashActivity2.class).putExtra("address", addresses.toArray(new String[0])));
            finish();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(stateReceiver);
        // The LE scanner is asked for only while Bluetooth is on, since getBluetoothLeScanner
        // gives null when it is off.
        if (bluetoothAdapter.isEnabled()) bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        super.onDestroy();
    }
}
