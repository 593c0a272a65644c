/*
 * Waiting screen shown while selected devices connect. onCreate registers a receiver for the
 * system-state broadcast, starts a 30 s timeout and, when addresses were passed in, broadcasts a
 * connect request after a 200 ms pause on a background thread. Each state report waits 100 ms, or
 * 2000 ms for the Multi product, then rebuilds LampManager.selectedLamps from the connected lamps
 * and opens the next screen. The navigated flag keeps the next screen from opening twice and stops
 * the timeout dialog. onDestroy unregisters the receiver, drops pending callbacks and, if the
 * screen never navigated, stops the connection service.
 */
package com.zalderix.multylamp.ui.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.flyco.animation.ZoomInEnter;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.BluetoothLEService;
import com.zalderix.multylamp.service.SaveDataService;
import com.zalderix.multylamp.service.WifiService;

import java.util.List;

public class SplashActivity2 extends Activity
{
    /**
     * Set by openNextScreen. It is checked by the timeout, by openNextScreen itself and by
     * onDestroy.
     */
    private boolean navigated;
    /** Runs the timeout and the step after a state report; onDestroy removes those still waiting. */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_splash);

        registerReceiver(stateReceiver, createStateFilter());
        final String[] addresses = getIntent().getStringArrayExtra("address");
        final String ip = getIntent().getStringExtra("ip");
        // The connect request goes out only when addresses is non-empty; ip is forwarded even when
        // it is null.
        if(addresses != null && addresses.length > 0)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run() {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    //连接设备
                    Intent intent = new Intent("com.zalderix.lamp.services.ACTION_GATT_CONNECT");
                    intent.putExtra("address", addresses);
                    intent.putExtra("ip", ip);
                    sendBroadcast(intent);
                }
            }).start();

        }

        // After 30 s the error dialog appears only if no state report has opened the next screen
        // yet.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!navigated)
                    showErrorDialog();
            }
        }, 30000);

    }

    /**
     * Every report schedules its own delayed run, so several reports lead to several calls to
     * openNextScreen; navigated limits startActivity to the first one.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int delayTime = 100;
            if(ConfigEntity.Product_Entity.Multi == AppConfig.product)
            {
                delayTime = 2000;
            }
            Log.i("", "delayTime:" + delayTime);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshControllingLamps();
                    openNextScreen();
                }
            }, delayTime);
        }
    };

    private void openNextScreen()
    {
        Intent intent;
        // Test and SingleLamp go to AppConfig.targetActivity and rebuild the selection again
        // inside this method; every other product goes to MainActivity.
        if(AppConfig.product == ConfigEntity.Product_Entity.Test)
        {
            intent = new Intent(SplashActivity2.this, AppConfig.targetActivity);
            //加载控制灯的列表数据
            refreshControllingLamps();
        }
        else if(AppConfig.product == ConfigEntity.Product_Entity.SingleLamp)
        {
            intent = new Intent(SplashActivity2.this, AppConfig.targetActivity);
            //加载控制灯的列表数据
            // Added on the first report only; a later report finds them there.
            if(!navigated && LampManager.newLamps.size() != 0)
            {
                LampManager.lamps.addAll(LampManager.newLamps);
            }
            refreshControllingLamps();
        }
        else
        {
            intent = new Intent(SplashActivity2.this, MainActivity.class);
        }

        if(!navigated)
            startActivity(intent);
        // finish is called on every run, not only the first.
        navigated = true;
        finish();
    }

    private static IntentFilter createStateFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalderix.multylamp.service.ACTION_GET_SYSTEM_STATE");
        return intentFilter;
    }

    /**
     * The dialog cannot be cancelled by touch or back, so the user must press a button. Both
     * buttons dismiss it and finish the screen, and because navigated is still false, onDestroy
     * then stops the connection service.
     */
    private void showErrorDialog()
    {
        ZoomInEnter enterAnimation = new ZoomInEnter();

        final NormalDialog dialog = new NormalDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        try {
            dialog.title("Kindness Alert").content("There is something wrong with your device or you chose a wrong device.Please try again.")
            .btnText("", "OK").showAnim(enterAnimation).dismissAnim(null).show();
        } catch (Exception ex) {}
        dialog.setOnBtnClickL(new OnBtnClickL()
        {
            @Override
            public void onBtnClick()
            {
                dialog.dismiss();
                finish();
            }
        }, new OnBtnClickL()
        {
            @Override
            public void onBtnClick()
            {
                dialog.dismiss();
                finish();
            }
        });
    }

    /**
     * Rebuilds the selection in list order from the lamps whose isConnected is true. Clearing
     * first stops repeated calls from adding duplicates, and the selection is empty when no lamp
     * is connected.
     */
    private void refreshControllingLamps()
    {
        LampManager.selectedLamps.clear();
        List<Lamp> lamps = LampManager.lamps;
        for(int i = 0; i < lamps.size(); i++)
        {
            if (lamps.get(i).isConnected()) {
                Log.i("", "controllingLamps add:" + i);
                LampManager.selectedLamps.add(lamps.get(i));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(stateReceiver);
        // Drops the timeout and any pending report steps so that none of them runs after the
        // screen is gone.
        handler.removeCallbacksAndMessages(null);
        // If the screen closes without navigating, the connection service is stopped. The
        // Bluetooth adapter is turned off only when BLEDeviceListActivity.bluetoothEnabledByApp is
        // set. SaveDataService is stopped in every case.
        if(!navigated)
        {
            if(AppConfig.protocol == ConfigEntity.Protocol.Bluetooth)
            {
                if (BLEDeviceListActivity.bluetoothEnabledByApp)//disable BluetoothAdapter
                {
                    BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                    bluetoothAdapter.disable();
                }
                stopService(new Intent(SplashActivity2.this, BluetoothLEService.class));
            } else if(AppConfig.protocol == ConfigEntity.Protocol.WIFI)
            {
                stopService(new Intent(this, WifiService.class));
            }
        }
        stopService(new Intent(this, SaveDataService.class));
    }
}
