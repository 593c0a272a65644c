/*
 * Lists nearby Wi-Fi networks, lets the user pick one and switches the device to it before moving
 * on to the lamp screens. Scan results are filtered into the shared scanResults list, keeping one
 * entry per SSID and only signals above -85 dBm, and WifiListAdapter reads that list by position.
 * The same filter runs after the first background scan, after Wi-Fi reports enabled, and on the
 * refresh menu item. Tapping the connected network goes straight on. Tapping another one finds or
 * adds a saved configuration, enables it, and waits for wifiReceiver to report a connection whose
 * SSID equals chosenSsid; openNextScreen then saves the name, loads its lamps and finishes.
 */
package com.zalderix.multylamp.ui.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.util.PermissionChecker;
import com.zalderix.multylamp.util.SettingsStore;
import com.zalderix.multylamp.util.ViewFinder;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.service.WifiService;

import java.util.ArrayList;
import java.util.List;

/**
 * UI state is changed on the main thread: scanResults is rebuilt in place, so the adapter, which
 * keeps no copy, shows each refresh once notifyDataSetChanged is called.
 */
public class ChooseWifiActivity extends BaseActivity {
    ListView listView;
    private WifiManager wifiManager;
    private WifiListAdapter wifiAdapter;
    private List<ScanResult> scanResults = new ArrayList<ScanResult>();//存放搜索到的热点结果
    /**
     * After refreshCurrentSsid this holds an unquoted name, or "" instead of null, so the equals()
     * calls on it in the click and receive handlers need no null check.
     */
    private String currentSsid;//应用处于所在的Wifi名称
    private ProgressDialog progressDialog;//连接wifi的等待提示框
    /**
     * Set only when a network other than the connected one is tapped, and null until then, so
     * connections not started from this screen never match it in the receiver.
     */
    private String chosenSsid;//用户选择的wifi

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_device_list);
        //获取Actionbar并进行设置
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.DeviceList));
        // Must come before enableWifi and the scan thread, because this call is what assigns
        // wifiManager.
        refreshCurrentSsid();
        // Turning Wi-Fi on here leads to a WIFI_STATE_CHANGED_ACTION broadcast, which triggers the
        // delayed rescan in wifiReceiver if it arrives after the receiver is registered below.
        enableWifi();
        // Reads the first scan off the main thread; the list the adapter shows is filled and
        // notified on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ScanResult> scanWifiList = scanWifi();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing and refilling here, rather than in the worker, means only the
                        // main thread changes the list the adapter reads.
                        scanResults.clear();
            /*过滤扫描的热点列表，排除本不应有但却存在的重复热点*/
                        for (ScanResult result : scanWifiList) {
                            // ScanResult.level is in dBm, so -85 keeps only stronger signals: -70
                            // passes, -90 is dropped. listsSsid keeps the first of the access
                            // points of one network.
                            if (!listsSsid(result.SSID) && result.level > -85) {//仅显示信号强的
                                scanResults.add(result);
                            }
                        }
                        wifiAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
        // wifiAdapter is created here, after the thread starts, yet before the runnable above uses
        // it: runOnUiThread from the worker posts to the main queue, which cannot run until
        // onCreate has returned.
        initListView();
        registerReceiver(wifiReceiver, buildReceiverFilter());
        // The dialog is dismissed by the receiver once the chosen network connects, by the click
        // handler when no network id is found, and in onDestroy.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
    }


    /**
     * Called for a tap on the connected network and from the receiver once the chosen one
     * connects; the name is saved and its lamps loaded before either next screen starts, and
     * finish() keeps back from that screen from returning here.
     */
    private void openNextScreen(String wifiName) {
        SettingsStore.save(this, "wifiName", wifiName);//保存wifi热点名
        LampManager.loadLampsByWifiName(this, wifiName);//加载符合wifi热点的灯
        if (AppConfig.product== ConfigEntity.Product_Entity.SingleLamp){
            //单灯进入灯列表
            Intent intent = new Intent(this, WifiDeviceListActivity.class);
            startActivity(intent);
        }else{
            //多灯：启动网络服务，进入SplashActivity2
            startService(new Intent(this, WifiService.class));//启动网络服务
            Intent intent = new Intent(this, SplashActivity2.class);
            startActivity(intent);
        }
        finish();//结束自身
    }

    private void initListView() {
        listView = (ListView) findViewById(R.id.lv_bleList);
        wifiAdapter = new WifiListAdapter();
        listView.setAdapter(wifiAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter draws rows from scanResults in order with no header rows, so the
                // position indexes that list directly.
                ScanResult scanResult = wifiAdapter.getResultAt(position);
                // This match works only because refreshCurrentSsid strips the quotes that WifiInfo
                // adds and ScanResult does not.
                if (currentSsid.equals(scanResult.SSID)) {
                    openNextScreen(currentSsid);//点击的是自身所在wifi，直接进入下一界面
                } else {
                    // Remembered before connecting so wifiReceiver can tell the CONNECTED
                    // broadcast of this network from any other.
                    chosenSsid = scanResult.SSID;
                    progressDialog.show();
                    // The bare scan SSID is passed; findNetworkId adds the quotes that saved
                    // configurations use.
                    int networkId = findNetworkId(scanResult.SSID);
                    if (networkId == -1) {
                        Log.i("", "configuration==-1");
                        // Only reached when no saved configuration exists for this SSID. If
                        // addNetworkConfig also returns -1, no network is switched and the dialog
                        // closes.
                        networkId = addNetworkConfig(scanResults, scanResult.SSID, "12345678");
                    }
                    // On success the dialog stays up; wifiReceiver closes it when the device
                    // reports a connection whose SSID equals chosenSsid.
                    if (networkId == -1) progressDialog.dismiss();
                    else connectNetwork(networkId);
                }
            }
        });
    }

    /** Whether the list already holds a network of this name (ScanResult has no equals of its own). */
    private boolean listsSsid(String ssid) {
        // Comparison is exact and case sensitive.
        for (ScanResult listed : scanResults) if (listed.SSID.equals(ssid)) return true;
        return false;
    }

    /**
     * 更新当前运行程序所在的Wifi名称
     */
    private void refreshCurrentSsid() {
        // Fetched again on each call, since the receiver and the refresh item call this method
        // too.
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        // WifiInfo.getSSID() wraps UTF-8 names in double quotes, and ScanResult.SSID does not.
        // Stripping them lets the two be compared with equals(). No SSID gives "".
        currentSsid = (info == null) ? null : info.getSSID();
        // For example, a connection SSID of Lab in double quotes becomes Lab, which then equals
        // the scan result's SSID; replaceAll removes every double quote, including any inside the
        // name.
        currentSsid = currentSsid == null ? "" : currentSsid.replaceAll("\"", "");
    }

    /**
     * 监听wifi连接状态与wifi开关状态
     */
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two actions added in buildReceiverFilter are delivered here.
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {    //wifi是否已连接某网络的广播
                System.out.println("网络状态改变");
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Intermediate states such as CONNECTING match neither branch and are ignored.
                if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {  //wifi网络连接断开
                    System.out.println("wifi网络连接断开");
                } else if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    System.out.println("连接到网络 " + wifiInfo.getSSID());
                    // Refreshing currentSsid updates both the comparison below and later taps in
                    // the list.
                    refreshCurrentSsid();
                    Log.i("", "连接到网络,currentWifi:" + currentSsid + " userChooseSSID:" + chosenSsid);
                    // chosenSsid is null until a tap on another network, and equals(null) is
                    // false, so such a connection never opens the next screen by itself.
                    if (currentSsid.equals(chosenSsid)) {   //需要确保连接上用户所选中的热点
                        progressDialog.dismiss();
                        openNextScreen(currentSsid);
                    }

                }
            } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {   //wifi打开与否
                // Defaulting to DISABLED treats a broadcast without the extra as Wi-Fi off, which
                // is only logged.
                int wifistate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);

                if (wifistate == WifiManager.WIFI_STATE_DISABLED) {
                    System.out.println("系统关闭wifi");
                } else if (wifistate == WifiManager.WIFI_STATE_ENABLED) {
                    System.out.println("系统开启wifi");

                    // The 2.5 s delay gives the system time to collect scan results after the
                    // radio comes on; new Handler() binds to the main looper because onReceive
                    // runs there, so the adapter is notified on the main thread.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // Same filter as in onCreate and the refresh item; clearing first
                            // means listsSsid sees only the entries of this pass.
                            scanResults.clear();
                            List<ScanResult> scanWifiList = scanWifi();
                /*过滤扫描的热点列表，排除本身不应有却存在的重复热点*/
                            for (ScanResult result : scanWifiList) {
                                if (!listsSsid(result.SSID) && result.level > -85) {//仅显示信号强的
                                    scanResults.add(result);
                                }
                            }
                            wifiAdapter.notifyDataSetChanged();
                        }
                    }, 2500);        //延迟2.5秒执行
                }

            }
        }
    };



    /**
     * Network state is needed to detect the chosen network connecting, and Wi-Fi state to rescan
     * once the radio comes on.
     */
    private android.content.IntentFilter buildReceiverFilter() {
        android.content.IntentFilter filter = new android.content.IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);  //wifi连接断开广播监听
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        return filter;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with registerReceiver in onCreate; the dialog is dismissed so no window stays
        // attached to a destroyed activity.
        unregisterReceiver(wifiReceiver);
        progressDialog.dismiss();
    }

    //获取周围Wifi扫描结果，发现信号强的WSL_热点时进入InputWifiActivity
    public List<ScanResult> scanWifi() {

        // Android returns scan results only to apps holding location permission, so the check runs
        // before reading them.
        PermissionChecker.checkLocationPermission(this);
        // getScanResults returns the last completed scan and does not start a new one; the refresh
        // item calls startScan separately.
        List<ScanResult> wifiList = wifiManager.getScanResults();
        for (int i = 0; i < wifiList.size(); i++) {
            // A network whose name contains the checked prefix and is stronger than -85 dBm opens
            // InputWifiActivity and finishes this one; the full list is still returned, so callers
            // go on filtering it.
            if (wifiList.get(i).SSID.contains("WSL_") && wifiList.get(i).level > -85) {
                Log.i("", "wifiName:" + wifiList.get(i).SSID + " wifi.level:" + wifiList.get(i).level);
                Intent in = new Intent(this, InputWifiActivity.class);
                startActivity(in);
                finish();
                break;
            }

        }
        return wifiList;
    }

    /**
     * 启用指定id的wifi并尝试连接，禁用其余已配置的网络
     */
    public boolean connectNetwork(int id) {
        // enableNetwork with true also asks the system to disable other networks, and the loop
        // disables each other saved configuration too; if id is not among the saved ones, every
        // network is disabled and none enabled.
        Log.i("", "connectWifi:" + id);
        List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
        for (int i = 0; i < wifiConfigList.size(); i++) {
            WifiConfiguration wifi = wifiConfigList.get(i);
            if (wifi.networkId == id) {
                wifiManager.enableNetwork(id, true);
            } else {
                wifiManager.disableNetwork(wifi.networkId);
            }
        }
        return false;
    }

    /**
     * 添加指定WIFI的配置信息,原列表不存在此SSID
     */
    public int addNetworkConfig(List<ScanResult> results, String ssid, String password) {
        // -1 is also the failure value of WifiManager.addNetwork, so the caller checks one value
        // for both a missing SSID and a refused add.
        int netId = -1;
        for (int i = 0; i < results.size(); i++) {
            ScanResult result = results.get(i);
            // With the deduplicated scanResults passed by the click handler, at most one entry
            // matches, so at most one add is attempted.
            if (result.SSID.equals(ssid)) {
                Log.i("AddWifiConfig", "equals");
                WifiConfiguration wifiConfig = new WifiConfiguration();
                // WifiConfiguration takes a plain-text SSID and pre-shared key in double quotes;
                // unquoted values are read as hex.
                wifiConfig.SSID = "\"" + ssid + "\"";
                wifiConfig.preSharedKey = "\"" + password + "\"";
                wifiConfig.hiddenSSID = false;
                wifiConfig.status = WifiConfiguration.Status.ENABLED;
                netId = wifiManager.addNetwork(wifiConfig);
                if (netId != -1) {
                    return netId;
                }
            }
        }

        return netId;
    }

    /**
     * 查找是否有配置过指定的SSID的网络信息
     *
     * @return -1:没有配置此SSID的wifi信息
     */
    public int findNetworkId(String ssid) {
        String configSsid;
        int netId;
        Log.i("", "SSID:" + ssid);
        // Saved configurations hold SSIDs in quoted form, hence the quotes added to ssid in the
        // comparison below.
        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
        for (int i = 0; i < existingConfigs.size(); i++) {
            configSsid = existingConfigs.get(i).SSID;
            netId = existingConfigs.get(i).networkId;
            Log.i("", "SSID:" + ssid);
            Log.i("getConfiguration", "SSID:" + configSsid);
            Log.i("getConfiguration", String.valueOf(netId));
            // For example, ssid Lab matches a stored value of Lab in double quotes; the first
            // match in list order wins.
            if (configSsid.equals("\"" + ssid + "\"")) {        //找到该wifi的网络配置，不需重新配置网络
                Log.i("", "找到该wifi的网络配置");
                netId = existingConfigs.get(i).networkId;
                return netId;
            }
        }
        return -1;
    }

    /**
     * 打开无线模块
     */
    public void enableWifi() {
        // setWifiEnabled only requests the change; the radio comes up later, and the receiver's
        // WIFI_STATE_ENABLED branch reacts when it does.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);//打开wifi
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the value onOptionsItemSelected switches on; the empty title leaves only
        // the icon.
        MenuItem refreshItem = menu.add(Menu.NONE, 1, Menu.NONE, "");
        refreshItem.setIcon(R.drawable.ic_refresh);
        refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case 1:
                // Runs synchronously: startScan only requests a scan and the receiver does not
                // listen for its completion, so scanWifi below reads the last finished scan.
                refreshCurrentSsid();
                enableWifi();
                wifiManager.startScan();
                scanResults.clear();
                List<ScanResult> scanWifiList = scanWifi();
                for (ScanResult scanResult : scanWifiList) {
                    if (!listsSsid(scanResult.SSID) && scanResult.level > -85) {//仅显示信号强的
                        scanResults.add(scanResult);
                    }
                }
                wifiAdapter.notifyDataSetChanged();
                break;
            default:
                // Other ids, such as the up arrow, fall through to the superclass.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only forwards the result; no permission outcome is acted on here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Keeps no data of its own; every method reads the activity's scanResults, so that list may
     * only change on the main thread, followed by notifyDataSetChanged.
     */
    class WifiListAdapter extends BaseAdapter {
        public WifiListAdapter() {
        }

        public ScanResult getResultAt(int index) {
            return scanResults.get(index);
        }

        @Override
        public int getCount() {
            return scanResults.size();
        }

        @Override
        public Object getItem(int position) {
            return (ScanResult) getResultAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids; hasStableIds is not overridden, so BaseAdapter reports them
            // as unstable.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated with no parent, so layout params from the root of item_list are not
                // applied.
                convertView = LayoutInflater.from(ChooseWifiActivity.this).inflate(R.layout.item_list, null);
            }
            TextView tv_devName = (TextView) ViewFinder.find(convertView, R.id.tv_devName);
            ScanResult scanResult = scanResults.get(position);
            // A name stored under the SSID as key takes the place of the raw SSID; with nothing
            // stored the SSID is shown, and unknownDevice only when that is empty too.
            String name = SettingsStore.getString(ChooseWifiActivity.this, scanResult.SSID);
            if (name == null || name.equals(""))
                name = scanResult.SSID;
            if (name != null && name.length() > 0)
                tv_devName.setText(name);
            else
                tv_devName.setText(getString(R.string.unknownDevice));

            return convertView;
        }
    }
}
