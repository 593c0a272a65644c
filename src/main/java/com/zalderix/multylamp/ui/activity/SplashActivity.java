/*
 * Launch screen that decides the first step of the app. A changed app version name sends the user
 * to FirstStartActivity. Otherwise a stored dbVersion below 128 runs resetDatabase, which rebuilds
 * tables, settings, default rooms and scenes, and picture files. It reports progress 0 to 100 to
 * messageHandler, and on 100 the handler calls initApp. With a current database, initApp runs
 * directly: it sets night mode, loads lamps, and then either starts the Bluetooth service and
 * device list or connects over WIFI, starting the shared background services in both cases.
 */
package com.zalderix.multylamp.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.BitmapCacheManager;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.DbHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.DefaultSceneColor;
import com.zalderix.multylamp.entity.ImageSelfDefine007;
import com.zalderix.multylamp.entity.InnerGroup;
import com.zalderix.multylamp.entity.JColor;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.entity.Scene;
import com.zalderix.multylamp.entity.SceneItem;
import com.zalderix.multylamp.service.BluetoothLEService;
import com.zalderix.multylamp.service.EarsetLisenService;
import com.zalderix.multylamp.service.SaveDataService;
import com.zalderix.multylamp.service.WifiService;
import com.zalderix.multylamp.util.DeviceUtil;
import com.zalderix.multylamp.util.FileLog;
import com.zalderix.multylamp.util.SettingsStore;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

public class SplashActivity extends Activity
{
    /**
     * The message number is the progress. 0 creates and shows the dialog, 1 to 99 move the bar,
     * and 100 closes it and calls initApp. Message 0 must arrive before any other, because the
     * later branches use the dialog it creates. The handler is built on the main thread, so
     * messages sent from the picture thread in resetDatabase are also handled there.
     */
    Handler messageHandler = new Handler()
    {
        ProgressDialog progressDialog;
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            if(msg.what == 0)
            {
                progressDialog = new ProgressDialog(SplashActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgress(0);
                progressDialog.setMax(100);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setTitle("Initial lamps in your house");
                progressDialog.show();

            }
            else if(msg.what > 0 && msg.what < 100)
            {
                progressDialog.setProgress(msg.what);
            }
            else if(msg.what == 100)
            {
                progressDialog.cancel();
                initApp();
            }
        }
    };

    /**
     * Called from the handler on message 100, or straight from onCreate when no database reset is
     * needed.
     */
    private void initApp()
    {
        LampManager.clearLists();
        //是否根据时间进行夜间模式的设置
        if( SettingsStore.getBoolean(SplashActivity.this, "nightMode_AutoSet"))
        {
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // Night covers hours 0 to 6 and 19 to 23. At 18:30 the hour is 18, so it is day; at
            // 19:00 it is night.
            if(hour < 7 || hour > 18)
            {
                // LampManager.nightMode takes the stored value in both branches.
                LampManager.nightMode = true;
                SettingsStore.save(SplashActivity.this, "nightMode", true);
            }
            else
            {
                LampManager.nightMode = false;
                SettingsStore.save(SplashActivity.this, "nightMode", false);
            }
        }
        else
        {
            //夜间模式是否开启
            LampManager.nightMode = SettingsStore.getBoolean(SplashActivity.this, "nightMode");
        }
        // Runs after night mode is decided, so lamp loading can read LampManager.nightMode.
        LampManager.loadLampsFromDb(SplashActivity.this);

        //启动服务
        if(AppConfig.protocol == ConfigEntity.Protocol.Bluetooth)
        {
            startService(new Intent(SplashActivity.this, BluetoothLEService.class));
            // Waits 100 ms before opening the device list and closing this screen.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run() {
                    Intent intent = new Intent(SplashActivity.this, BLEDeviceListActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 100);
        }
        else if(AppConfig.protocol == ConfigEntity.Protocol.WIFI)
        {
            //如果连接wifi成功，启动WiFiService
            connectWifi();
        }
        // Started after the protocol branch for every protocol, even after connectWifi has already
        // called finish.
        startService(new Intent(this, EarsetLisenService.class));
        startService(new Intent(this, SaveDataService.class));
    }

    /**
     * Runs on the main thread from onCreate. Each sendEmptyMessage is only queued, so the handler
     * shows the dialog and applies these progress steps in order once onCreate returns. Every try
     * block logs its DbException and carries on, and the following progress message is sent
     * whether the step worked or not.
     */
    private void resetDatabase()
    {
        Log.i("", "start drop table");

        messageHandler.sendEmptyMessage(0);
        //创建/获取数据库
        DbUtils db = DbHolder.getInstance().getDbUtils(this);

        try {db.dropTable(Lamp.class);Log.i("", "drop table lamp over");} catch (DbException e) {e.printStackTrace();} messageHandler.sendEmptyMessage(3);
        try {db.dropTable(InnerGroup.class);} catch (DbException e) {e.printStackTrace();} messageHandler.sendEmptyMessage(6);
        try {db.dropTable(ImageSelfDefine007.class);} catch (DbException e) {e.printStackTrace();} messageHandler.sendEmptyMessage(9);
        try {db.dropTable(JColor.class);} catch (DbException e) {e.printStackTrace();} messageHandler.sendEmptyMessage(12);
        //创建新表
        try {db.createTableIfNotExist(InnerGroup.class);} catch (DbException e) {e.printStackTrace();} messageHandler.sendEmptyMessage(15);
        try {db.createTableIfNotExist(Lamp.class);} catch (DbException e) {e.printStackTrace();} messageHandler.sendEmptyMessage(18);
        try {db.createTableIfNotExist(ImageSelfDefine007.class);} catch (DbException e) {e.printStackTrace();} messageHandler.sendEmptyMessage(21);
        try {db.createTableIfNotExist(JColor.class);} catch (DbException e) {e.printStackTrace();} messageHandler.sendEmptyMessage(24);


        try {db.dropTable(Scene.class);} catch (DbException e) {e.printStackTrace();} messageHandler.sendEmptyMessage(25);
        try {db.createTableIfNotExist(Scene.class);} catch (DbException e) {e.printStackTrace();} messageHandler.sendEmptyMessage(26);

        //Scene
        try {db.dropTable(SceneItem.class);} catch (DbException e) {e.printStackTrace();} messageHandler.sendEmptyMessage(25);
        try {db.createTableIfNotExist(SceneItem.class);} catch (DbException e) {e.printStackTrace();} messageHandler.sendEmptyMessage(26);


        try {
            BitmapCacheManager.getBitmapUtils(getApplicationContext()).clearCache();
            BitmapCacheManager.getBitmapUtils(getApplicationContext()).clearMemoryCache();

            BitmapCacheManager.getBitmapUtils(getApplicationContext()).clearDiskCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
        messageHandler.sendEmptyMessage(30);

        //版本号设置
        SettingsStore.clear(SplashActivity.this);
        SettingsStore.save(SplashActivity.this, "dbVersion", 128);
        SettingsStore.save(SplashActivity.this, "nightMode_AutoSet", true);
        messageHandler.sendEmptyMessage(33);


        //Room
        try {db.dropTable(Room.class);} catch (DbException e) {e.printStackTrace();} messageHandler.sendEmptyMessage(36);
        try {db.createTableIfNotExist(Room.class);} catch (DbException e) {e.printStackTrace();} messageHandler.sendEmptyMessage(40);
        // The default rooms from LampManager are written into the newly created Room table.
        List<Room> rooms = LampManager.createDefaultRooms(this);
        try {db.saveAll(rooms);} catch (DbException e) {e.printStackTrace();} messageHandler.sendEmptyMessage(50);

        //Scene
        try {db.dropTable(Scene.class);} catch (DbException e) {e.printStackTrace();}
        try {db.dropTable(DefaultSceneColor.class);} catch (DbException e) {e.printStackTrace();} messageHandler.sendEmptyMessage(53);
        try {db.createTableIfNotExist(Scene.class);} catch (DbException e) {e.printStackTrace();}
        try {db.createTableIfNotExist(DefaultSceneColor.class);} catch (DbException e) {e.printStackTrace();} messageHandler.sendEmptyMessage(56);
        List<Scene> scenes = LampManager.createScenesForRooms(this);
        try
        {

            // The try wraps the whole loop, so a DbException on one scene skips the colours of
            // that scene and of all scenes after it.
            db.saveBindingIdAll(scenes);
            // This loop runs after db.saveBindingIdAll(scenes), so getSceneId is read after that
            // call. Each DefaultSceneColor is given its scene's id before it is saved.
            for(int i = 0; i < scenes.size(); i++)//保存scene中的defaultColor
            {
                Scene scene = scenes.get(i);
                for(int j = 0; j < scene.defaultSceneColors.size(); j++)
                {
                    scene.defaultSceneColors.get(j).setSceneId(scene.getSceneId());
                }
                db.saveAll(scene.defaultSceneColors);
            }
            Log.i("", "save scenes success!!!  scenes.size:" + scenes.size());
        }
        catch (DbException e) {e.printStackTrace();}
        messageHandler.sendEmptyMessage(60);


        //把预设pic图片保存进去
        if(SettingsStore.getInt(this, "picVersion", 0) < 1)
        {
            // The directory clearing and the picture writing run on a new thread. Its progress
            // messages still reach the main-thread handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileLog.clearDir(getFilesDir());
                    FileLog.clearDir(getExternalFilesDir(null));
                    FileLog.clearDir(getCacheDir(), "shaders_cache");
                    FileLog.clearDir(getExternalCacheDir(), "shaders_cache");
                    // picIds and picNames are parallel arrays of 15 entries each, so index i pairs
                    // one image with one name. For example, index 6 writes roo_add to the pictures
                    // directory as defaultSceneRoom_Add.
                    int[] picIds =      { R.drawable.scene_romantic, R.drawable.scene_dinner, R.drawable.scene_sleep,
                            R.drawable.pic_room_sitting, R.drawable.pic_room_bed, R.drawable.pic_room_reading, R.drawable.roo_add,
                            R.drawable.scene_romantic, R.drawable.scene_dinner, R.drawable.scene_sleep,
                            R.drawable.seek_rgb, R.drawable.pic_room_eating, R.drawable.pic_room_kitchen, R.drawable.pic_room_wash, R.drawable.scene_group};
                    String[] picNames = {
                            getString(R.string.Romantic), getString(R.string.Dinner), getString(R.string.Sleep),
                            getString(R.string.SittingRoom), getString(R.string.BedRoom), getString(R.string.ReadingRoom), "Room_Add",
                            getString(R.string.Romantic) + "Big", getString(R.string.Dinner) + "Big", getString(R.string.Sleep) + "Big",
                            getString(R.string.RGB), getString(R.string.EatingRoom), getString(R.string.KitchenRoom), getString(R.string.WashingRoom), "Group"
                    };
                    for(int i = 0; i < picIds.length; i++)
                    {
                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), picIds[i]);
                        try {
                            // Each image is saved as a PNG at quality 100; an I/O error on one
                            // image is logged and the loop moves on to the next.
                            String path = FileLog.getPicturesDir(SplashActivity.this) + "/defaultScene" + picNames[i];
                            FileOutputStream fos = new FileOutputStream(path);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                            fos.close();
                            Log.i("", "scene pic 已经保存");
                        } catch (FileNotFoundException e) {e.printStackTrace();
                        } catch (IOException e) {e.printStackTrace();}
                        // Progress runs from 60 up to 74 across the 15 images.
                        messageHandler.sendEmptyMessage(i + 60);
                    }
                    // Message 100 is sent before picVersion is stored, so initApp can start before
                    // that setting is saved.
                    messageHandler.sendEmptyMessage(100);
                    SettingsStore.save(SplashActivity.this, "picVersion", 1);
                }}).start();
        }
        else
        {
            messageHandler.sendEmptyMessage(100);
        }
    }

    /**
     * Takes the user to the main screens only when the current SSID has stored lamps. In that case
     * it saves the SSID as wifiName, then opens WifiDeviceListActivity for SingleLamp, or starts
     * WifiService and opens MainActivity otherwise. With no SSID or no lamps, it opens
     * InputWifiActivity.
     */
    private void connectWifi()
    {
        String ssid = getCurrentSsid();
        if(ssid != null)
        {
            LampManager.loadLampsByWifiName(this, ssid);
            if(LampManager.lamps.size() > 0)
            {
                SettingsStore.save(SplashActivity.this, "wifiName", ssid);
                if(AppConfig.product == ConfigEntity.Product_Entity.SingleLamp)
                {
                    startActivity(new Intent(SplashActivity.this, WifiDeviceListActivity.class));
                }
                else
                {
                    startService(new Intent(SplashActivity.this, WifiService.class));
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                }
                finish();
                // Returning here keeps the code from also falling through to InputWifiActivity
                // below.
                return;
            }
        }
        startActivity(new Intent(SplashActivity.this, InputWifiActivity.class));
        finish();
    }

    /**
     * Returns null when there is no connection info or no SSID. Otherwise the quotes are stripped,
     * so "\"Home\"" becomes Home.
     */
    private String getCurrentSsid()
    {
        WifiManager manager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = manager.getConnectionInfo();
        String ssid = null;
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
        }
        return ssid == null ? null : ssid.replaceAll("\"", "");//返回数据会带""符号，需要手动去除
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_splash);

        String versionName = SettingsStore.getString(SplashActivity.this, "versionName");
        String currentVersion = DeviceUtil.getVersionName(SplashActivity.this);
        // A mismatch saves the new version name and opens the welcome screen instead of starting
        // the app.
        if( ! versionName.equals(currentVersion))
        {
            SettingsStore.save(SplashActivity.this, "versionName", currentVersion);
            //进入欢迎页面
            startActivity(new Intent(this, FirstStartActivity.class));
            finish();
        }
        else
        {
            SettingsStore.save(SplashActivity.this, "versionName", currentVersion);
            //显示版本号
            ((TextView)findViewById(R.id.versionName)).setText("version-" + currentVersion);

            FileLog.init();

            //创建数据库
            int dbVersion = SettingsStore.getInt(this, "dbVersion", 0);
            // The threshold matches the dbVersion 128 that resetDatabase stores.
            if(dbVersion < 128)
            {
                resetDatabase();
            }
            else {
                initApp();
            }
        }
    }
}
