/*
 * Lists the Wi-Fi networks the phone can see, lets the user pick one and type its password, then
 * sends that name and password as one framed packet to the lamp whose address came in the "ip"
 * extra. onCreate reads the phone's current network, turns Wi-Fi on and fills scanResults, which
 * the inner adapter reads directly. A scan broadcast or a permission result refills that same
 * list. Tapping the network the phone is already on only shows an information dialog. Any other
 * row stores its name in selectedSsid and opens the password dialog, whose callback sends the
 * packet and closes the screen with RESULT_OK.
 */
package com.zalderix.multylamp.ui.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.ui.dialog.InputDialog;
import com.zalderix.multylamp.util.BleUtils;
import com.zalderix.multylamp.util.PermissionChecker;
import com.zalderix.multylamp.util.SettingsStore;
import com.zalderix.multylamp.util.ViewFinder;
import com.zalderix.multylamp.service.DataService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 配置Lamp到本地网络
 */
public class ConfigWifiActivity extends BaseActivity {
    /**
     * The list shared with ScanResultAdapter; it is cleared and refilled in place, so the adapter
     * keeps the same reference and notifyDataSetChanged is enough.
     */
    private List<ScanResult> scanResults = new ArrayList<>();
    private ProgressDialog progressDialog;

        ListView lampListView;
    private WifiManager wifiManager;
    private ScanResultAdapter deviceAdapter;
    /**
     * The connected network's name in the form WifiInfo.getSSID returns it, or null when there is
     * no connection info; the click handler compares it against quoted scan names.
     */
    private String currentSsid;
    /**
     * Holds the tapped network's name between the row click and the password dialog callback,
     * which passes it to sendWifiConfig.
     */
    private String selectedSsid;

    /**
     * Checks the password, then builds the Wi-Fi config packet and sends it to the lamp at the
     * address in the "ip" extra. An empty password means an open network. Any other password must
     * be 8 to 30 characters inclusive; otherwise a toast is shown, nothing is sent and the result is
     * false.
     */
    private boolean sendWifiConfig(String ssid,String password) {
        //检查密码合格性  0长度为开放类型
        if (password.length() != 0)
        {
            if (password.length() < 8 || password.length() > 30)
            {
                Toast.makeText(BleUtils.context, "password shouldn't be less than 8 or more than 30", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        //将字符串转换为字节数组
        // The network name goes out as UTF-8, so a name of any script reaches the lamp unchanged.
        byte[] byteSSID = ssid.getBytes(StandardCharsets.UTF_8);
        //将字符串转换为字节数组
        byte[] bytePass = new byte[password.length()];
        // Each password character is cast straight to a byte, so only its low 8 bits are sent,
        // unlike the SSID, which is UTF-8 encoded.
        for (int i = 0; i < password.length(); i++) {
            bytePass[i] = (byte) password.charAt(i);
        }
        //数据打包
        byte[] frame = new byte[6 + 2 + byteSSID.length + bytePass.length];
        frame[0] = (byte) 0xfe;
        frame[1] = (byte) 0xef;
        // Counts every byte after this one, checksum included, which is the total minus the two
        // header bytes and itself.
        frame[2] = (byte) (frame.length - 3);
        frame[3] = (byte) 0xf1;
        frame[4] = 0x01;
        // The checksum covers bytes from frame[3] onward, not the header or the length byte. Java
        // bytes are signed, so frame[3] adds -15 rather than 0xf1; that shifts the sum by 256,
        // which leaves the low byte used below unchanged.
        int sum = frame[3] + frame[4];
        frame[5] = (byte) byteSSID.length;
        sum += frame[5];
        for (int i = 0; i < byteSSID.length; i++) {
            frame[i + 6] = byteSSID[i];
            sum += byteSSID[i];
        }
        frame[byteSSID.length + 6] = (byte) bytePass.length;
        sum += bytePass.length;
        for (int i = 0; i < bytePass.length; i++) {
            frame[byteSSID.length + 7 + i] = bytePass[i];
            sum += bytePass[i];
        }
        // The checksum is the inverted low byte of the sum. Example: SSID "AB" with an empty
        // password gives 10 bytes and frame[2] = 7. The sum is 0xf1+0x01+0x02+0x41+0x42+0x00 =
        // 0x177, so the checksum is 0x77 ^ 0xff = 0x88.
        frame[byteSSID.length + 7 + bytePass.length] = (byte) (sum ^ 0xff);
        // True is returned once the packet is built, whatever send does.
        DataService.getInstance().send(this,frame, getIntent().getStringExtra("ip"));
        return true;
    }

    /**
     * Sets wifiManager, which enableWifi, loadScanResults and reloadScanResults all use, so
     * onCreate calls this first.
     */
    private void readCurrentSsid(){
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        currentSsid = wifiInfo != null ? wifiInfo.getSSID():null;
    }

    private void initDeviceList() {
        lampListView = (ListView) findViewById(R.id.lv_bleList);
        deviceAdapter = new ScanResultAdapter();
        lampListView.setAdapter(deviceAdapter);
        lampListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ScanResult result = deviceAdapter.getScanResult(position);
                // WifiInfo.getSSID wraps a UTF-8 name in double quotes, while ScanResult.SSID is
                // bare, so the scan name is quoted before comparing; scan name Home matches the
                // connected value "Home".
                if(currentSsid.equals("\"" + result.SSID + "\"")){
                    // 需要配置的设备的名字与当前手机网络名相同，不需要配置
                    showNoNeedToSetDialog();
                }else{
                    /**
                     * 弹出对话框，用户输入自己的网络密码，以便配置
                     */
                    selectedSsid = result.SSID;
                    showPasswordDialog();
                }
            }
        });

    }

    /**
     * A one-button dialog that only dismisses itself; on this path no packet is sent and the list
     * stays open.
     */
    private void showNoNeedToSetDialog(){
        final NormalDialog dialog = new NormalDialog(this);
        dialog.title(getString(R.string.NoNeedToSet));
        dialog.content(getString(R.string.NoNeedToSet_content));
        dialog.setCanceledOnTouchOutside(false);
        dialog.btnText(new String[]{getString(R.string.OK)});
        dialog.setOnBtnClickL(new OnBtnClickL[]
                {
                        new OnBtnClickL()
                        {

                            @Override
                            public void onBtnClick()
                            {
                                dialog.dismiss();
                            }

                        }
                });
        dialog.show();
    }

    private void showPasswordDialog(){

        // Sending, setting RESULT_OK and finishing all happen in one callback. A password rejected
        // by the length check sends nothing and keeps the screen open.
        InputDialog passwordDialog = new InputDialog(this);
        passwordDialog.setInputListener(new InputDialog.OnInputListener() {
            @Override
            public void onInput(String content) {//content 内容为用户输入的"自己的上网密码"字符串
                if (!sendWifiConfig(selectedSsid,content)) return;
                setResult(RESULT_OK);
                finish();
            }
        });
        passwordDialog.setTitleText(getString(R.string.WifiPassword));
        passwordDialog.show();
    }

    /**
     * Asks the system to turn Wi-Fi on only when it is off; it relies on wifiManager having been
     * set by readCurrentSsid.
     */
    public void enableWifi(){
        if(!wifiManager.isWifiEnabled())
        {
            wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Runs the location permission check before reading results; onRequestPermissionsResult
     * reloads the list whenever a permission request returns.
     */
    public List<ScanResult> loadScanResults(){
        PermissionChecker.checkLocationPermission(this);
        return wifiManager.getScanResults();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_device_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.DeviceList));
        readCurrentSsid();
        enableWifi();
        // The list is filled here, and again when new scan results come (Wi-Fi switched on) or the
        // location permission is granted.
        scanResults.addAll(loadScanResults());
        initDeviceList();
        // Registered here and unregistered in onDestroy; each scan-results broadcast replaces the
        // list contents through reloadScanResults.
        registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(scanReceiver);
    }

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadScanResults();
        }
    };

    /**
     * Clear followed by addAll keeps the list object the adapter holds, so only a change
     * notification is needed.
     */
    private void reloadScanResults() {
        scanResults.clear();
        scanResults.addAll(wifiManager.getScanResults());
        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow is handled. It closes the screen without setting a result,
        // so the caller gets the default RESULT_CANCELED.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        reloadScanResults();
    }

    /**
     * Reads the activity's scanResults on each call instead of keeping a copy, so positions match
     * the current list contents.
     */
    class ScanResultAdapter extends BaseAdapter {
        public ScanResultAdapter() {}

        public ScanResult getScanResult(int position){
            return scanResults.get(position);
        }

        @Override
        public int getCount() {
            return scanResults.size();
        }

        @Override
        public Object getItem(int position) {
            return getScanResult(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ConfigWifiActivity.this).inflate(R.layout.item_list, null);
            }
            TextView nameTextView = (TextView) ViewFinder.find(convertView, R.id.tv_devName);
            ScanResult device = scanResults.get(position);
            // A display name saved in SettingsStore, keyed by the SSID, comes first. A missing or
            // empty saved name falls back to the SSID itself. If the SSID is empty too, as for a
            // hidden network, the row shows the unknownDevice string.
            String ssid = SettingsStore.getString(ConfigWifiActivity.this, device.SSID);
            if (ssid == null || ssid.equals(""))
                ssid = device.SSID;
            if(ssid!=null&&ssid.length()>0)
            {
                nameTextView.setText(ssid);
            }
            else nameTextView.setText(getString(R.string.unknownDevice));
            return convertView;
        }

    }
}
