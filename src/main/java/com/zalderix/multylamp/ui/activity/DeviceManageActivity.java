/*
 * Lists the lamps held in LampManager.lamps and lets the user delete them or start setting up new
 * ones. The lamps field points at that same shared list, so a deletion in a row, or the clear
 * before leaving, changes LampManager's list too. Each row shows the lamp's name, a type icon
 * drawn by LampStatusIcons, an alert icon while the lamp is not connected, and a delete button
 * that also removes the lamp from the database. The search button checks a Wi-Fi scan for a lamp
 * network. If one is found it opens InputWifiActivity and closes this screen; if not, it shows a
 * toast.
 */
package com.zalderix.multylamp.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.util.WifiConnector;
import com.zalderix.multylamp.core.DbHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.ui.adapter.LampStatusIcons;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class DeviceManageActivity extends BaseActivity implements View.OnClickListener {
    private ListView listView;
    private Button searchButton;
    private List<Lamp> lamps;
    private DeviceAdapter adapter;
    public static Activity instance;

    private void initViews() {
        searchButton = (Button) findViewById(R.id.btnSearch);
        listView = (ListView) findViewById(R.id.listView);
        searchButton.setOnClickListener(this);
    }

    /**
     * Shows the alert drawable only for a lamp that is not connected and hides the icon otherwise.
     * The first step makes the view visible again before the check, so the same view can switch
     * back from hidden to the alert.
     */
    private void updateStatusIcon(ImageView statusIcon, Lamp lamp) {
        if (statusIcon.getVisibility() == View.INVISIBLE) {
            statusIcon.setVisibility(View.VISIBLE);
        }
        if (!lamp.isConnected()) {
            statusIcon.setImageResource(R.drawable.ic_alert);
        } else {
            statusIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void loadLamps() {
        // Keeps a reference to the shared list, not a copy, so the adapter always reflects
        // LampManager's current lamps.
        lamps = LampManager.lamps;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSearch: {
                WifiConnector wifiConnector = new WifiConnector(this);
                List<ScanResult> wifiList = wifiConnector.getScanResults();
                boolean ssidFlag = false;
                for (int i = 0; i < wifiList.size(); i++){
                    // A network counts as a lamp to set up when its SSID contains "WSL_" and its
                    // signal level, in dBm, is above -85. For example, -70 passes and -90 does
                    // not. The loop stops at the first match and logs it.
                    if (wifiList.get(i).SSID.contains("WSL_") && wifiList.get(i).level > -85) {
                        ssidFlag = true;
                        Log.i("", "wifiName:"+wifiList.get(i).SSID+" wifi.level:"+wifiList.get(i).level);
                        break;
                    }
                }
                if (ssidFlag) {
                    // duplicate remove
                    List<String> list = new ArrayList<String>();
                    for (int i = 0; i < wifiList.size(); i++) {
                        if (wifiList.get(i).SSID.contains("WSL_") && !list.contains(wifiList.get(i).SSID) && wifiList.get(i).level > -85)
                        {
                            list.add(wifiList.get(i).SSID);
                        }
                    }
                    // Asks InputWifiActivity, through the needConfigLamp extra, to go on to
                    // configuring a lamp.
                    Intent intent = new Intent(this, InputWifiActivity.class);
                    intent.putExtra("needConfigLamp", true);
                    startActivity(intent);
                    instance.finish();
                    // Clearing the shared list also empties this activity's lamps, since both
                    // names refer to the same list.
                    LampManager.lamps.clear();
                    finish();
                } else {
                    Toast.makeText(this, getString(R.string.NoLampNeedConfig), Toast.LENGTH_LONG).show();
                }
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_manage);
        // initViews must run right after setContentView, because it looks up views in that layout
        // and registers the search click listener.
        initViews();

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.DeviceManage));

        // loadLamps runs before the adapter is attached, so lamps is already set when the ListView
        // first calls getCount.
        loadLamps();
        adapter = new DeviceAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference so it does not go on pointing at a destroyed activity.
        instance = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes this screen. The item is still passed to super
            // afterwards.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rows map one-to-one onto the lamps list, so the count and positions follow that list
     * directly.
     */
    class DeviceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return lamps.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so each row
            // starts from the layout's defaults.
            convertView = LayoutInflater.from(DeviceManageActivity.this).inflate(R.layout.item_activity_manage, parent, false);
            TextView tvName = (TextView) convertView.findViewById(R.id.name);
            tvName.setText(lamps.get(position).getName());
            ImageView ivIcon = (ImageView) convertView.findViewById(R.id.imageView2);
            ImageView ivStatus = (ImageView) convertView.findViewById(R.id.imageView3);
            ImageView ivDelete = (ImageView) convertView.findViewById(R.id.imageView4);

            Lamp lamp = lamps.get(position);
            LampStatusIcons.updateStatusIcon(ivIcon, lamp);
            updateStatusIcon(ivStatus, lamp);

            ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The lamp is looked up by the captured position when the button is clicked,
                    // not when the row is built.
                    Lamp removedLamp = lamps.get(position);
                    DbUtils dbUtils = DbHolder.getInstance().getDbUtils(DeviceManageActivity.this);
                    try {
                        dbUtils.delete(removedLamp);
                    } catch (DbException e) {
                        // If the database delete fails, the error is only printed and the lamp is
                        // still removed from the list below. The list and the database can
                        // therefore disagree after a failure.
                        e.printStackTrace();
                    }

                    lamps.remove(removedLamp);
                    // Rebuilding the rows gives every lamp after the removed one a new position,
                    // so the click listeners capture the updated indexes.
                    adapter.notifyDataSetChanged();
                }
            });


            return convertView;
        }
    }
}
