/*
 * Moves the phone through each lamp's own Wi-Fi network in turn, sends the lamps there the user's
 * network name and password, and then reconnects the phone to the user's network. The device
 * network names and the user's name and password arrive as extras; list order is configuration
 * order, and currentIndex tracks the position. Broadcasts drive the progress. A connection event
 * reconnects to the expected network if the phone landed elsewhere. An ACTION_GET_SYSTEM_STATE
 * broadcast sends the packet to every lamp in LampManager.newLamps and, two seconds later, moves
 * on to the next network. After the last device, connecting back to the user's network stops
 * WifiService and closes the screen 15 seconds later.
 */
package com.zalderix.multylamp.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.service.WifiService;
import com.zalderix.multylamp.util.AppLifecycleHelper;
import com.zalderix.multylamp.util.BleUtils;
import com.zalderix.multylamp.util.WifiConnector;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class ConfigingWifiActivity extends BaseActivity {
    /**
     *  该Activity包含自动切换wifi，发送信息，切换回用户wifi的所有流程
     */
    private TextView infoText;
    private ImageView progressImage;
    private WifiConnector wifiConnector;
    private List<String> deviceSsidList;
    /**
     * Position in deviceSsidList of the lamp network being configured. A value equal to the list
     * size means every device is done and the phone should be heading back to the user's network.
     */
    private int currentIndex = 0;
    /**
     * Password used to join every lamp network; the user's own password is used only in the config
     * packet and for the final reconnect.
     */
    private final String defaultPassword = "12345678";
    /**
     * Time of the last requested network switch. The receiver, advanceToNextDevice and the first
     * delayed connect all share it, so switches less than a second apart are skipped.
     */
    private long lastSwitchTime = 0;
    /** Runs the delayed steps; onDestroy removes those still waiting. */
    private final Handler handler = new Handler();
    private void initViews(){
        infoText = (TextView)findViewById(android.support.design.R.id.info);
        progressImage = (ImageView)findViewById(R.id.progressImage);
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.myprogressbar);
        progressImage.startAnimation(operatingAnim);
    }
    /**
     * Builds the same frame as ConfigWifiActivity.sendWifiConfig and returns it instead of sending
     * it. A non-empty password outside 8 to 30 characters shows a toast and gives null instead of
     * a frame.
     */
    private byte[] buildConfigPacket(String ssid,String password){
        //检查密码合格性  0长度为开放类型
        if (password.length() != 0)
        {
            if (password.length() < 8 || password.length() > 30)
            {
                Toast.makeText(BleUtils.context, "password shouldn't be less than 8 or more than 30", Toast.LENGTH_SHORT).show();
                return null;
            }
        }
        //将字符串转换为字节数组
        byte[] byteSSID = ssid.getBytes(StandardCharsets.UTF_8);
        //将字符串转换为字节数组
        byte[] bytePass = new byte[password.length()];
        for (int i = 0; i < password.length(); i++) {
            bytePass[i] = (byte) password.charAt(i);
        }
        //数据打包
        byte[] frame = new byte[6 + 2 + byteSSID.length + bytePass.length];
        frame[0] = (byte) 0xfe;
        frame[1] = (byte) 0xef;
        // Example: SSID Home with password 12345678 gives 6 + 2 + 4 + 8 = 20 bytes, so this byte
        // is 17.
        frame[2] = (byte) (frame.length - 3);
        frame[3] = (byte) 0xf1;
        frame[4] = 0x01;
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
        frame[byteSSID.length + 7 + bytePass.length] = (byte) (sum ^ 0xff);
        return frame;
    }

    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
                System.out.println("网络状态改变");
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Losing the connection empties newLamps, so the next packet round reaches only
                // lamps recorded after the phone reconnects.
                if(info.getState().equals(NetworkInfo.State.DISCONNECTED)){
                    System.out.println("wifi网络连接断开");
                    LampManager.newLamps.clear();
                }else if(info.getState().equals(NetworkInfo.State.CONNECTED)){
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    System.out.println("连接到网络 " + connectionInfo.getSSID());
                    sendBroadcast(new Intent("com.zalderix.multylamp.service.IP_INIT"));
                    // Finish condition: the index is past the last device and the phone is on the
                    // user's network. The 15-second delay keeps the screen up after WifiService
                    // stops; onDestroy cancels the delay if the screen closes first.
                    if(currentIndex>=deviceSsidList.size()&&wifiConnector.getCurrentSsid().equals(userWifiName)){
                        /**
                         * 所有设备已配置，并已连回用户的wifi
                         */
                        Intent i = new Intent(context,WifiService.class);
                        stopService(i);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        },15000);
                    }else if((currentIndex>=deviceSsidList.size()||!wifiConnector.getCurrentSsid().equals(deviceSsidList.get(currentIndex)))&&
                           System.currentTimeMillis()-lastSwitchTime>1000){
                        lastSwitchTime = System.currentTimeMillis();
                        if(currentIndex<deviceSsidList.size()){
                            wifiConnector.connect(deviceSsidList.get(currentIndex),defaultPassword);
                        }
                    }
                }

            }else if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    System.out.println("系统关闭wifi");
                } else if (wifiState == WifiManager.WIFI_STATE_ENABLED){
                    System.out.println("系统开启wifi");
                }
            }else if(intent.getAction().equals("com.zalderix.multylamp.service.ACTION_GET_SYSTEM_STATE")){
                // Every lamp in newLamps gets the same frame with the user's credentials. The
                // two-second wait before moving on is fixed and does not depend on any reply.
                byte[] data = buildConfigPacket(userWifiName,userWifiPassword);
                for(int i = 0;i<LampManager.newLamps.size();i++){
                    DataService.getInstance().send(context,data,LampManager.newLamps.get(i).getIp());
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        /**
                         * 过两秒，表明灯灯有时间完成配置，发送自动跳转到下一个Wifi
                         */
                        advanceToNextDevice();
                    }
                },2000);
            }
        }
    };

    private String userWifiName;
    private String userWifiPassword;
    private IntentFilter createReceiverFilter(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction("com.zalderix.multylamp.service.ACTION_GET_SYSTEM_STATE");
        return  intentFilter;
    }

    /**
     * Does nothing if a switch was requested under a second ago, so a repeated trigger cannot skip
     * a device. Example with three devices: the first call sets currentIndex to 1 and shows device
     * 2 with 1 left. The second sets it to 2 with 0 left. The third reaches 3, shows success and
     * connects to the user's network.
     */
    private void advanceToNextDevice(){
        if(System.currentTimeMillis()-lastSwitchTime>1000){
            lastSwitchTime = System.currentTimeMillis();
            currentIndex++;
            if(deviceSsidList.size()>currentIndex){
                infoText.setText(getString(R.string.ConfigingWifiAlert1)+(currentIndex+1)+getString(R.string.ConfigingWifiAlert2)+
                        (deviceSsidList.size()-1-currentIndex)
                        +getString(R.string.ConfigingWifiAlert3));
                wifiConnector.connect(deviceSsidList.get(currentIndex),defaultPassword);
            }else{
                infoText.setText(getString(R.string.ConfigingWifiAlert_success));
                wifiConnector.connect(userWifiName,userWifiPassword);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_configing);
        configuringWifi = true;
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.ConfigingWifi));
        initViews();
        Intent i = getIntent();
        userWifiName =  i.getStringExtra("userWifiName");
        userWifiPassword = i.getStringExtra("userWifiPassword");
        deviceSsidList = i.getStringArrayListExtra("deviceWifiNameList");
        // Registered before the empty-list check, so the early finish still reaches onDestroy with
        // a registered receiver to unregister.
        registerReceiver(wifiReceiver,createReceiverFilter());
        // A missing or empty device list gives a toast and finishes the screen, with nothing started.
        if(deviceSsidList == null||deviceSsidList.size()==0){
            Toast.makeText(this,"no wifi is found",Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        wifiConnector = new WifiConnector(this);
        // The first connect waits two seconds and shows device 1 with size minus 1 remaining.
        // lastSwitchTime is set here, so the receiver requests no other switch within the next
        // second.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                wifiConnector.connect(deviceSsidList.get(currentIndex),defaultPassword);
                infoText.setText(getString(R.string.ConfigingWifiAlert1)+(currentIndex+1)+getString(R.string.ConfigingWifiAlert2)+
                        (deviceSsidList.size()-1)
                        +getString(R.string.ConfigingWifiAlert3));
                lastSwitchTime = System.currentTimeMillis();
            }
        }, 2000);
        startService(new Intent(this,WifiService.class));
    }



    @Override
    protected void onDestroy() {
        // Pending delayed steps are removed first, so none of them runs after this point.
        // WifiService is stopped again for exits that never reached the finish branch, and
        // newLamps is emptied for the next run.
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(wifiReceiver);
        stopService(new Intent(this,WifiService.class));
        AppLifecycleHelper.release(this);
        LampManager.newLamps.clear();
        super.onDestroy();
    }
}
