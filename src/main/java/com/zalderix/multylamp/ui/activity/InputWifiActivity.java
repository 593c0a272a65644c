/*
 * Lets the user choose a Wi-Fi network and password, stores them, then either hands them to the
 * lamp setup screen or joins that network itself before moving on. onCreate fills the SSID and
 * stored password from the network the phone is on, turns Wi-Fi on if needed, starts a scan and
 * registers wifiReceiver. The filtered list in scanResults feeds both the drop-down list and the
 * check for nearby networks whose SSID contains "WSL_". With no such network and no
 * "needConfigLamp" extra, the next-step handler finds or adds a saved configuration, enables it,
 * and waits for wifiReceiver to report the chosen SSID before navigateAfterConnect runs;
 * connecting, currentSsid and progressDialog are the state shared between the two.
 */
package com.zalderix.multylamp.ui.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.util.PermissionChecker;
import com.zalderix.multylamp.util.SettingsStore;
import com.zalderix.multylamp.util.ViewFinder;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.DbHolder;
import com.zalderix.multylamp.entity.UserWifi;
import com.zalderix.multylamp.service.WifiService;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class InputWifiActivity extends BaseActivity implements View.OnClickListener {
    private TextView ssidView;
    private Button seePswButton;
    private TextView nextStepView;
    private PopupWindow wifiPopup;
    private ProgressDialog progressDialog;
    /**
     * Quote-stripped SSID of the network the phone is on, or "" when none; refreshed in onCreate
     * and on every CONNECTED broadcast.
     */
    private String currentSsid;
    private WifiListAdapter wifiAdapter;
    private WifiManager wifiManager;
    private EditText pswEdit;
    /**
     * False at start, so the first tap on the eye button shows the password as plain text.
     */
    private boolean pswVisible;
    private DbUtils dbManager;
    /**
     * Stored record for the SSID shown in ssidView; replaced when a list item is picked, and
     * written back by saveUserWifi.
     */
    private UserWifi userWifi;
    /**
     * Filtered scan results, changed only on the main thread by scanWifi and
     * onRequestPermissionsResult; read by the list adapter and by the next-step check.
     */
    private List<ScanResult> scanResults = new ArrayList<>();
    /**
     * Set only on the join-network path of next step; the receiver navigates on CONNECTED only
     * while it is true, so connections at other times do nothing here.
     */
    private boolean connecting;
    /**
     * Registered in onCreate and unregistered in onDestroy; handles both actions added by
     * createWifiFilter.
     */
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                System.out.println("网络状态改变");
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                    System.out.println("wifi网络连接断开");
                } else if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    System.out.println("连接到网络 " + wifiInfo.getSSID());
                    // currentSsid is refreshed before the comparison, so it reflects the network
                    // just joined. If that network is not the one in ssidView, the dialog stays up
                    // and nothing else happens.
                    loadCurrentSsid();
                    if (connecting) {
                        Log.i("", "连接到网络,currentWifi:" + currentSsid + " userChooseSSID:" + ssidView.getText().toString());
                        if (currentSsid.equals(ssidView.getText().toString())) {
                            progressDialog.dismiss();
                            navigateAfterConnect(currentSsid);
                        }
                    }
                }
            } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // A missing extra falls back to WIFI_STATE_DISABLED, so it is treated as Wi-Fi
                // off.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    System.out.println("系统关闭wifi");
                } else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    System.out.println("系统开启wifi");
                    // Covers the case where onCreate had to turn Wi-Fi on and skipped its first
                    // scan.
                    scanWifi();
                }
            }
        }
    };

    /**
     * Stores the SSID under "wifiName", then picks the next screen by AppConfig.product:
     * SingleLamp opens WifiDeviceListActivity, any other product starts WifiService and opens
     * SplashActivity2. finish() keeps back from returning here.
     */
    private void navigateAfterConnect(String wifiName) {
        // Reached both from the receiver (dialog already dismissed) and directly from onClick
        // (dialog never shown), so it dismisses only when the dialog is showing.
        if (progressDialog.isShowing()) progressDialog.dismiss();
        SettingsStore.save(InputWifiActivity.this, "wifiName", wifiName);
        if (AppConfig.product == ConfigEntity.Product_Entity.SingleLamp) {
            startActivity(new Intent(InputWifiActivity.this, WifiDeviceListActivity.class));
        } else {
            startService(new Intent(InputWifiActivity.this, WifiService.class));
            startActivity(new Intent(InputWifiActivity.this, SplashActivity2.class));
        }
        finish();
    }

    private void initViews() {
        ssidView = findViewById(R.id.name);
        seePswButton = findViewById(R.id.btnSeePsw);
        nextStepView = findViewById(R.id.nextStep);

        ssidView.setOnClickListener(this);
        seePswButton.setOnClickListener(this);

        pswEdit = findViewById(R.id.psw);
        pswEdit.setOnClickListener(this);
        nextStepView.setOnClickListener(this);
    }

    /**
     * Builds the popup and its list once, sized to ssidView's width and 800 px tall; later calls
     * only refresh and show it.
     */
    private void showWifiPopup() {
        Log.i("", "init and showPopupWindow");
        if (wifiPopup == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.pop_wifi, null);
            wifiPopup = new PopupWindow(view, ssidView.getWidth(), 800, true);
            wifiPopup.setContentView(view);
            wifiPopup.setOutsideTouchable(true);
            wifiPopup.setTouchable(true);
            wifiPopup.setBackgroundDrawable(new ColorDrawable());
            ListView listView = view.findViewById(R.id.listView);
            wifiAdapter = new WifiListAdapter();
            listView.setAdapter(wifiAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    wifiPopup.dismiss();
                    ScanResult scanResult = wifiAdapter.getResult(position);
                    ssidView.setText(scanResult.SSID);
                    try {
                        // If the lookup throws, userWifi keeps its earlier record and the password
                        // field is left unchanged.
                        userWifi = dbManager.findFirst(Selector.from(UserWifi.class).where("name", "=", scanResult.SSID));
                        if (userWifi != null && userWifi.getPassword() != null) {
                            pswEdit.setText(userWifi.getPassword());
                        } else
                            pswEdit.setText("");
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // Copies scanResults into the adapter on each show, so networks from later scans appear
        // the next time the list opens.
        wifiAdapter.refresh();
        wifiAdapter.notifyDataSetChanged();
        wifiPopup.showAsDropDown(ssidView);
        // The scan fills scanResults but does not refresh the adapter, so its results show only
        // when the popup is opened again.
        if (scanResults.size() == 0) scanWifi();
    }

    private void loadCurrentSsid() {
        // Also sets wifiManager, which findNetworkId, connectWifi, addWifiConfig,
        // ensureWifiEnabled and getScanResults use; it stays null until this first runs.
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        currentSsid = wifiInfo != null ? wifiInfo.getSSID() : null;
        // The system reports the SSID wrapped in double quotes, for example "\"Home\"". Stripping
        // them gives "Home", the same form as ScanResult.SSID and the names stored in UserWifi.
        // No SSID gives "".
        currentSsid = currentSsid == null ? "" : currentSsid.replaceAll("\"", "");
    }

    /**
     * Reads the platform's current scan results on a worker thread and fills scanResults on the
     * main thread. It keeps only entries stronger than -85 dBm (-70 is kept, -90 is dropped) and
     * skips entries already in the list.
     */
    private void scanWifi() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The permission check and the system read run off the main thread; only the list
                // update is posted back.
                final List<ScanResult> results = getScanResults();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing first means the list holds only the latest read, not a growing
                        // union of reads.
                        scanResults.clear();
                        for (ScanResult result : results) {
                            if (!scanResults.contains(result) && result.level > -85) {
                                scanResults.add(result);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    private IntentFilter createWifiFilter() {
        IntentFilter intentFilter = new IntentFilter();
        //监听wifi是开关变化的状态
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        return intentFilter;
    }

    /**
     * 检测GPS是否打开
     */
    private void checkGpsEnabled() {
        Log.i("", "手机版本：" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= 23) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean ok = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (ok) {
                Log.i("", "GPS 模块正常");
            }
            else {
                Toast.makeText(this, getString(R.string.AllowLocation), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 0);
            }
        }
    }

    /**
     * Creates a record when none exists, then writes the current name and password. A database
     * error is printed and ignored, so the caller carries on.
     */
    private void saveUserWifi() {
        try {
            if (userWifi == null) userWifi = new UserWifi();
            userWifi.setName(ssidView.getText().toString());
            userWifi.setPassword(pswEdit.getText().toString());
            dbManager.saveOrUpdate(userWifi);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.name: {
                // Tapping the SSID field toggles the list: closes it when showing, otherwise opens
                // it.
                if (wifiPopup != null && wifiPopup.isShowing()) wifiPopup.dismiss();
                else showWifiPopup();
                break;
            }
            case R.id.btnSeePsw: {
                pswVisible = !pswVisible;
                if (pswVisible) {
                    // Shown state: this icon plus HideReturnsTransformationMethod shows the
                    // password in plain text; the other branch masks it again.
                    Drawable openEye = getResources().getDrawable(R.drawable.ic_hide_cancel);
                    openEye.setBounds(0, 0, openEye.getMinimumWidth(), openEye.getMinimumHeight());
                    pswEdit.setCompoundDrawables(null, null, openEye, null);
                    pswEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    Drawable closeEye = getResources().getDrawable(R.drawable.ic_hide);
                    closeEye.setBounds(0, 0, closeEye.getMinimumWidth(), closeEye.getMinimumHeight());
                    pswEdit.setCompoundDrawables(null, null, closeEye, null);
                    pswEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;
            }
            case R.id.nextStep: {
                boolean hasDevice = false;
                //查找是否有设备wifi
                for (int i = 0; i < scanResults.size(); i++) {
                    if (scanResults.get(i).SSID.contains("WSL_")
                            && scanResults.get(i).level>-85) {
                        hasDevice = true;
                        Log.i("", "wifiName:" + scanResults.get(i).SSID + " wifi.level:" + scanResults.get(i).level);
                        break;
                    }
                }
                // The "needConfigLamp" extra forces the setup path even with no device network
                // nearby, in which case deviceWifiNameList is sent empty.
                if (hasDevice || getIntent().getBooleanExtra("needConfigLamp", false)) {
                    saveUserWifi();
                    ArrayList<String> deviceWifiNameList = new ArrayList<>();
                    // Several access points can share an SSID, so names are added only once.
                    for (int i = 0; i < scanResults.size(); i++) {
                        if (scanResults.get(i).SSID.contains("WSL_")
                                && !deviceWifiNameList.contains(scanResults.get(i).SSID)
                                && scanResults.get(i).level>-85) {
                            deviceWifiNameList.add(scanResults.get(i).SSID);
                        }
                    }
                    Intent intent = new Intent(this, ConfigingWifiActivity.class);
                    // userWifi is non-null here because saveUserWifi creates it when missing.
                    intent.putExtra("userWifiName", userWifi.getName());
                    intent.putExtra("userWifiPassword", userWifi.getPassword());
                    intent.putStringArrayListExtra("deviceWifiNameList", deviceWifiNameList);
                    startActivity(intent);
                    finish();
                } else {
                    saveUserWifi();
                    connecting = true;
                    String userChooseSSID = ssidView.getText().toString();
                    // Already on the chosen network: moves on at once, without the dialog or the
                    // receiver.
                    if (currentSsid.equals(userChooseSSID)) {
                        navigateAfterConnect(currentSsid);
                    } else {//需要重新切换wifi
                        progressDialog.show();
                        // A stored configuration is reused. Otherwise one is added, which works
                        // only if the chosen SSID is among scanResults.
                        int netId = findNetworkId(userChooseSSID);
                        if (netId == -1) {
                            Log.i("", "configuration==-1");
                            netId = addWifiConfig(scanResults, userChooseSSID, pswEdit.getText().toString());
                        }
                        // No configuration could be added: no network is switched, and the dialog
                        // closes.
                        if (netId == -1) progressDialog.dismiss();
                        else connectWifi(netId);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_input);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.ConfigWifi));

        initViews();

        dbManager = DbHolder.getInstance().getDbUtils(this);

        loadCurrentSsid();//get current wifiName
        // An empty SSID means no current network, so the field and password stay blank.
        if (currentSsid != null && !currentSsid.equals("")) {
            ssidView.setText(currentSsid);
            try {
                userWifi = dbManager.findFirst(Selector.from(UserWifi.class).where("name", "=", currentSsid));//get currentWifi info
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        // Keeps userWifi non-null from here on; a stored record fills the password field.
        if (userWifi == null) userWifi = new UserWifi();
        else pswEdit.setText(userWifi.getPassword());

        // false means Wi-Fi was off and has just been switched on. The scan then waits for the
        // receiver's WIFI_STATE_ENABLED event.
        boolean wifiState = ensureWifiEnabled();
        if (wifiState) scanWifi();

        //注册wifi监听
        registerReceiver(wifiReceiver, createWifiFilter());

        progressDialog = new ProgressDialog(this);
        // Taps outside the dialog do not close it; it closes on the connect broadcast or when no
        // configuration can be added.
        progressDialog.setCanceledOnTouchOutside(false);
        checkGpsEnabled();
    }

    @Override
    protected void onDestroy() {
        // Dismissing the popup before the activity goes keeps its window from outliving the
        // activity.
        if (wifiPopup != null) {
            wifiPopup.dismiss();
            wifiPopup = null;
        }
        unregisterReceiver(wifiReceiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        wifiManager.startScan();
        List<ScanResult> results = wifiManager.getScanResults();
        scanResults.clear();
        for (ScanResult result : results) {
            if (!scanResults.contains(result) && result.level > -85) {
                scanResults.add(result);
            }
        }
    }

    /**
     * 指定配置好的网络进行连接
     */
    public boolean connectWifi(int netId) {
        //指定的网络连接
        Log.i("", "connectWifi:" + netId);
        List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
        for (int i = 0; i < wifiConfigList.size(); i++) {
            WifiConfiguration wifi = wifiConfigList.get(i);
            if (wifi.networkId == netId) {
                wifiManager.enableNetwork(netId, true);
            } else {
                wifiManager.disableNetwork(wifi.networkId);
            }
        }
        return false;
    }

    /**
     * 通过wifi名查找相应的网络，如果没有配置过该网络，返回-1
     */
    public int findNetworkId(String ssid) {
        Log.i("", "SSID:" + ssid);
        List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
        for (int i = 0; i < wifiConfigList.size(); i++) {
            Log.i("", "SSID:" + ssid);
            Log.i("getConfiguration", "SSID:" + wifiConfigList.get(i).SSID);
            Log.i("getConfiguration", String.valueOf(wifiConfigList.get(i).networkId));
            if (wifiConfigList.get(i).SSID.equals("\"" + ssid + "\"")) {
                Log.i("", "找到该wifi的网络配置");
                return wifiConfigList.get(i).networkId;
            }
        }
        return -1;
    }

    /**
     * 添加指定WIFI的配置信息,原列表不存在此SSID
     *
     * @return -1表示添加对应的配置错误
     */
    public int addWifiConfig(List<ScanResult> wifiList, String ssid, String wifiPassword) {
        int wifiId = -1;
        for (int i = 0; i < wifiList.size(); i++) {
            ScanResult wifi = wifiList.get(i);
            if (wifi.SSID.equals(ssid)) {
                Log.i("AddWifiConfig", "equals");
                WifiConfiguration wifiConfig = new WifiConfiguration();
                wifiConfig.SSID = "\"" + wifi.SSID + "\"";//\"转义字符，代表"
                wifiConfig.preSharedKey = "\"" + wifiPassword + "\"";//WPA-PSK密码
                wifiConfig.hiddenSSID = false;
                wifiConfig.status = WifiConfiguration.Status.ENABLED;
                wifiId = wifiManager.addNetwork(wifiConfig);//将配置好的特定WIFI密码信息添加
                if (wifiId != -1) {
                    return wifiId;
                }
            }
        }
        return wifiId;
    }

    /**
     * The result reports the state before the call: true if Wi-Fi was already on, false if it was
     * just switched on.
     */
    public boolean ensureWifiEnabled() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
            return false;
        } else
            return true;
    }

    /**
     * 获取扫描到的wifi列表
     */
    public List<ScanResult> getScanResults() {
        PermissionChecker.checkLocationPermission(this);

        List<ScanResult> scanResults = wifiManager.getScanResults();
        return scanResults;
    }

    /**
     * Holds its own copy of scanResults taken at refresh, so the list stays the same between
     * refreshes even if scanResults changes. Item ids are row positions.
     */
    class WifiListAdapter extends BaseAdapter {
        private List<ScanResult> wifiList = new ArrayList<>();

        public ScanResult getResult(int position) {
            return wifiList.get(position);
        }

        public void refresh() {
            wifiList.clear();
            for (ScanResult scanResult:scanResults) {
                if (!wifiList.contains(scanResult))
                    wifiList.add(scanResult);
            }
        }

        @Override
        public int getCount() {
            return wifiList.size();
        }

        @Override
        public Object getItem(int position) {
            return getResult(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when given. An entry with a null or empty SSID, such as a hidden
         * network, is shown with the unknownDevice string.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(InputWifiActivity.this).inflate(R.layout.pop_wifi_item, null);
            }
            TextView textView = ViewFinder.find(convertView, R.id.tv_devName);
            String name = wifiList.get(position).SSID;
            if (name != null && name.length() > 0)
                textView.setText(name);
            else
                textView.setText(getString(R.string.unknownDevice));
            return convertView;
        }
    }
}
