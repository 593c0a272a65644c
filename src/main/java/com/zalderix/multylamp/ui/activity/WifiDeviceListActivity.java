/*
 * Lists the lamps that answer a network search. onCreate registers a receiver for
 * "wifiServiceGetLampUDPInfo" broadcasts, starts WifiService and attaches a DeviceListAdapter to
 * the RecyclerView. Each matching broadcast's "ip" and "mac" extras become a DeviceInfo that is
 * appended to the adapter. The search button broadcasts an IP_INIT action and, like onCreate,
 * shows a searching dialog for one second. onDestroy unregisters the receiver and stops the wifi
 * and save-data services unless the adapter's keepServices flag is set.
 */
package com.zalderix.multylamp.ui.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.entity.DeviceInfo;
import com.zalderix.multylamp.service.SaveDataService;
import com.zalderix.multylamp.service.WifiService;
import com.zalderix.multylamp.ui.adapter.DeviceListAdapter;

public class WifiDeviceListActivity extends BaseActivity{

    private RecyclerView deviceList;
    private Button searchButton;
    private ProgressDialog progressDialog;
    private DeviceListAdapter adapter;

    /**
     * Registered without a Handler, so onReceive runs on the main thread and cannot run until
     * onCreate has returned, by which time adapter has been assigned.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This is the only action createIntentFilter adds, so the check matches every
            // broadcast the filter lets through.
            if (intent.getAction().equals("wifiServiceGetLampUDPInfo")) {
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.setIp(intent.getStringExtra("ip"));
                deviceInfo.setAddress(intent.getStringExtra("mac"));
                Log.i("", "get Device: address-" + deviceInfo.getAddress()
                        + " ip-" + deviceInfo.getIp());
                adapter.addDevice(deviceInfo);
            }
        }
    };

    private void bindViews() {
        deviceList = (RecyclerView) findViewById(R.id.myList);
        searchButton = (Button) findViewById(R.id.btn_searchDev);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new search is requested by broadcast rather than by calling the service, and
                // then the timed dialog is shown.
                Intent intent = new Intent("com.zalderix.multylamp.service.IP_INIT");
                sendBroadcast(intent);

                showSearchDialog();
            }
        });
    }

    private IntentFilter createIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("wifiServiceGetLampUDPInfo");
        return filter;
    }

    private void showSearchDialog() {
        // The dialog is built once and reused, so later searches only show it again.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(WifiDeviceListActivity.this, R.style.dialog);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getString(R.string.searchingDevice));
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
        }
        // The isShowing check stops a click during the visible second from showing it again or
        // posting another timer; the Handler made on the main thread dismisses it after 1000 ms
        // whether or not any device has arrived.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            }, 1000L);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifilist);
        bindViews();

        // The receiver is registered before the service is started, so broadcasts sent once the
        // service runs can reach this screen.
        registerReceiver(receiver, createIntentFilter());
        startService(new Intent(this, WifiService.class));
        deviceList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DeviceListAdapter();
        deviceList.setAdapter(adapter);

        showSearchDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        // When the adapter sets keepServices, both services go on running after this screen
        // closes.
        if(!adapter.keepServices){
            stopService(new Intent(this, WifiService.class));
            stopService(new Intent(this, SaveDataService.class));
        }
        // showSearchDialog in onCreate always creates progressDialog, so it is not null here.
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }
}
