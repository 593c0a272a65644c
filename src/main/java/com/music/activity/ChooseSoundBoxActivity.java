/*
 * Lists nearby Bluetooth headsets and headphones found by discovery, pairs with the one the user
 * taps, and connects it over A2DP, closing the screen once an A2DP connection is reported.
 * onCreate builds the list and calls initBluetooth. initBluetooth either turns the adapter on, in
 * which case discovery and the A2DP proxy start from the STATE_ON broadcast, or starts them
 * directly; in both cases it registers one receiver for adapter, discovery, bond and A2DP
 * broadcasts. The devices list is filled by that receiver, rendered by DeviceListAdapter, and read
 * by the item click and the 10 s timeout. A tap either requests a bond, whose BOND_BONDED
 * broadcast later calls connectA2dp, or connects at once if the device is already bonded, while
 * one shared progressDialog covers scanning, pairing and connecting.
 */
package com.music.activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.util.ViewFinder;
import com.zalderix.multylamp.ui.activity.BaseActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ChooseSoundBoxActivity extends BaseActivity{

    ListView listView;
    /**
     * Discovered audio devices in the order found. Entries are only ever appended, so a list row's
     * position is also its index here.
     */
    private List<BluetoothDevice> devices = new ArrayList<>();
    private DeviceListAdapter adapter;
    private BluetoothAdapter bluetoothAdapter;
    private BroadcastReceiver receiver;
    /**
     * Filled asynchronously by the ServiceListener in getA2dpProxy and null until then.
     * connectA2dp checks it before using it.
     */
    public BluetoothA2dp a2dpProfile;
    private ProgressDialog progressDialog;
    /**
     * Set in onDestroy so that showNotFoundDialog does not open a dialog on a destroyed activity.
     */
    private boolean isDestroyed;
    /**
     * Created while the activity is being constructed on the main thread, so the posted timeout
     * runs on the UI thread and may touch the dialog and the list directly.
     */
    private Handler handler=new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_device_list);
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        ActionBar actionBar=getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.DeviceList));

        initViews();
        initBluetooth();

        // Shown at once as the scan indicator. The same instance is shown again on each tap to
        // cover pairing and connecting.
        progressDialog=new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // After 10 s the not-found dialog appears only if the list is still empty. Otherwise the
        // first ACTION_FOUND has already dismissed the progress dialog. onDestroy removes this
        // runnable.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(devices.size()==0){
                    progressDialog.dismiss();
                    showNotFoundDialog();
                }
            }
        },10*1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // receiver and proxy only exist when the device has a Bluetooth adapter
        if(bluetoothAdapter!=null){
            unregisterReceiver(receiver);
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
        }
        isDestroyed=true;
        // Drops the pending 10 s timeout so it cannot read devices or open a dialog after the
        // screen is gone.
        handler.removeCallbacksAndMessages(null);
        // A dialog still showing when its activity is destroyed leaks its window, so it is closed
        // here whatever step was in progress.
        progressDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow, enabled in onCreate, simply closes the screen.
        if(item.getItemId()==android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        listView= (ListView) findViewById(R.id.lv_bleList);
        adapter=new DeviceListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Stays shown until an A2DP connection broadcast finishes the screen, or the
                    // bond or the connect fails.
                    progressDialog.show();
                    // The click position indexes devices directly, because rows are drawn in list
                    // order and nothing is ever removed.
                    pairDevice(devices.get(position));
            }
        });
    }

    /**
     * Only BOND_NONE and BOND_BONDED are acted on. A device already in BOND_BONDING does nothing
     * here, and any reflection failure is only printed, which leaves the progress dialog showing.
     */
    private void pairDevice(BluetoothDevice device) {
        Log.i("","createBond");
        try {
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                // 通过反射调用BluetoothDevice.createBond()方法
                Method createBondMethod = BluetoothDevice.class
                        .getMethod("createBond");
                Log.d("BlueToothTestActivity", "开始配对");
                // The bond result arrives later as ACTION_BOND_STATE_CHANGED. The receiver
                // connects on BOND_BONDED and closes the dialog on BOND_NONE.
                createBondMethod.invoke(device);
            }else if(device.getBondState()==BluetoothDevice.BOND_BONDED){
                connectA2dp(device);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initBluetooth() {
        // Null on hardware without Bluetooth. Then no receiver, discovery or proxy is set up, and
        // only the 10 s timeout closes the progress dialog.
        bluetoothAdapter= BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter==null){
            Log.e("","have no bluetooth adapter.");
        }else{
            if(!bluetoothAdapter.isEnabled()){
                // enable() only starts the switch-on. Discovery and the proxy request are deferred
                // to the STATE_ON case in the receiver below.
                bluetoothAdapter.enable();
            }else{
                startDiscovery();
                getA2dpProxy();
            }

            // Receivers registered with registerReceiver run on the main thread, so this code
            // updates devices and the list adapter without synchronisation.
            receiver=new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    switch (intent.getAction()){
                        case BluetoothAdapter.ACTION_STATE_CHANGED:
                            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,-1)){
                                case BluetoothAdapter.STATE_OFF:
                                    Log.i("","BluetoothAdapter is off.");
                                    break;
                                case BluetoothAdapter.STATE_ON:
                                    Log.i("","BluetoothAdapter is on.");
                                    startDiscovery();
                                    getA2dpProxy();
                                    break;
                                case BluetoothAdapter.STATE_TURNING_OFF:
                                    Log.i("","BluetoothAdapter is turning off.");
                                    break;
                                case BluetoothAdapter.STATE_TURNING_ON:
                                    Log.i("","BluetoothAdapter is turning on.");
                                    break;
                            }
                            break;
                        case BluetoothDevice.ACTION_FOUND:
                            BluetoothDevice device= intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            // Only the wearable-headset and headphones classes are kept. A device
                            // of any other class, for example a loudspeaker, never reaches the
                            // list.
                            int cls=device.getBluetoothClass().getDeviceClass();
                            if(cls==BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET||
                                    cls==BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES){
                                Log.i("","Found device:"+device.getName());
                                // BluetoothDevice equality compares the hardware address, so
                                // repeated ACTION_FOUND broadcasts for one device add a single
                                // row.
                                if(!devices.contains(device)){
                                    devices.add(device);
                                    adapter.notifyDataSetChanged();
                                    // The first matching device ends the scanning indicator. Later
                                    // dismiss calls on the hidden dialog have no effect.
                                    progressDialog.dismiss();
                                }
                            }


                            break;
                        case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                            switch (intent.getIntExtra(BluetoothProfile.EXTRA_STATE,-1)){
                                case BluetoothProfile.STATE_CONNECTING:
                                    Log.i("","device: "+((BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getName()+" connecting");
                                    break;
                                case BluetoothProfile.STATE_CONNECTED:
                                    Log.i("","device: "+((BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getName()+" connected");
                                    if(progressDialog.isShowing()){
                                        progressDialog.dismiss();
                                    }
                                    // The device is not compared with the tapped one, so a
                                    // connected broadcast for any A2DP device closes this screen.
                                    finish();
                                    break;
                                case BluetoothProfile.STATE_DISCONNECTING:
                                    Log.i("","device: "+((BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getName()+" disconnecting");
                                    break;
                                case BluetoothProfile.STATE_DISCONNECTED:
                                    Log.i("","device: "+((BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getName()+" disconnected");
                                    break;
                            }
                            break;
                        case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                            int bondState=intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,BluetoothDevice.BOND_NONE);
                            BluetoothDevice bondDevice= intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            switch (bondState){
                                case BluetoothDevice.BOND_NONE:
                                    Log.i("","Device:"+bondDevice.getName()+" not bonded.");
                                    // A bond that ends in BOND_NONE, for example a failed or
                                    // refused pairing, is not asked again; the user may pick anew.
                                    progressDialog.dismiss();
                                    break;
                                case BluetoothDevice.BOND_BONDED:
                                    Log.i("","Device:"+bondDevice.getName()+" bonded.");
                                    // Stops the running scan before the A2DP connect is attempted
                                    // for the newly bonded device.
                                    bluetoothAdapter.cancelDiscovery();
                                    connectA2dp(bondDevice);
                                    break;
                                case BluetoothDevice.BOND_BONDING:
                                    Log.i("","Device:"+bondDevice.getName()+" bonding.");
                                    break;
                            }
                            break;
                        // Playback state is only logged and changes nothing on screen.
                        case BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED:
                            switch (intent.getIntExtra(BluetoothProfile.EXTRA_STATE,-1)){
                                case BluetoothA2dp.STATE_PLAYING:
                                    Log.i("","state: playing.");
                                    break;
                                case BluetoothA2dp.STATE_NOT_PLAYING:
                                    Log.i("","state: not playing");
                                    break;
                                default:
                                    Log.i("","state: unkown");
                            }
                            break;

                    }
                }
            };

            // Lists exactly the five actions the switch above handles. Other broadcasts are not
            // delivered to this receiver.
            IntentFilter filter=new IntentFilter();
            filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

            // Registration happens only in this non-null branch, which is why onDestroy
            // unregisters under the same null check.
            registerReceiver(receiver,filter);

        }
    }


    /**
     * BluetoothA2dp.connect(BluetoothDevice) is not public API, so it is reached by reflection.
     * While the proxy has not yet arrived (a2dpProfile still null), or when the call throws, the
     * progress dialog closes.
     */
    private void connectA2dp(BluetoothDevice device) {
        Log.i("","connect");
        if(a2dpProfile!=null&&device!=null){
            try{
                // The method is looked up on the runtime class of the proxy, and setAccessible
                // allows the hidden method to be invoked. The outcome is reported later through
                // ACTION_CONNECTION_STATE_CHANGED.
                Method method=a2dpProfile.getClass().getDeclaredMethod("connect",BluetoothDevice.class);
                method.setAccessible(true);
                method.invoke(a2dpProfile,device);
            }catch (Exception e){
                Log.e("","connect exception:"+e);
                e.printStackTrace();
                progressDialog.dismiss();
            }

        }else{
            progressDialog.dismiss();
        }
    }


    private void startDiscovery() {
        Log.i("","mBluetoothAdapter startDiscovery.");
        // With the adapter off nothing happens here; the STATE_ON broadcast calls this again once
        // it is on.
        if(bluetoothAdapter!=null&&bluetoothAdapter.isEnabled()){
            // Skipping an already running scan avoids restarting it when this is reached twice.
            if(!bluetoothAdapter.isDiscovering()){
                bluetoothAdapter.startDiscovery();
            }
        }
    }


    private void getA2dpProxy() {
        Log.i("","getBluetoothA2DP");
        // The null check on a2dpProfile means repeated STATE_ON broadcasts do not request a second
        // proxy once one has arrived.
        if(bluetoothAdapter!=null&&a2dpProfile==null){
            bluetoothAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
                    // The listener was registered for A2DP, and the check guarantees the cast
                    // below only sees that profile.
                    if(profile==BluetoothProfile.A2DP){
                        a2dpProfile=(BluetoothA2dp) bluetoothProfile;
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {

                }
            },BluetoothProfile.A2DP);
        }
    }


    /**
     * Shows a one-button dialog whose only button closes both the dialog and the screen. It cannot
     * be dismissed by touching outside it.
     */
    private void showNotFoundDialog() {
        if(!isDestroyed){
            final NormalDialog dialog=new NormalDialog(this);
            dialog.isTitleShow(false);
            dialog.content(getString(R.string.NotFound));
            dialog.setCanceledOnTouchOutside(false);

            dialog.btnNum(1);
            dialog.btnText(new String[]{getString(R.string.QUITE)});
            dialog.setOnBtnClickL(new OnBtnClickL[]{
                    new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            dialog.dismiss();
                            finish();
                        }
                    }
            });
            dialog.show();
        }
    }

    /**
     * Reads the activity's devices list directly. The receiver calls notifyDataSetChanged after
     * each append so that the list redraws.
     */
    class DeviceListAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            // The click listener takes the device from devices by position, so this method is not
            // used to fetch row data.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row is reused as is. A new one is inflated only when the list has none to
            // give.
            if(view==null){
                view= LayoutInflater.from(ChooseSoundBoxActivity.this).inflate(R.layout.item_list,null);
            }
            TextView tv_devName= ViewFinder.find(view,R.id.tv_devName);
            // getName can be null for a device whose name has not been read yet, and the row then
            // shows empty text.
            tv_devName.setText(devices.get(i).getName());

            return view;
        }
    }
}
