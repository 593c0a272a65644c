/*
 * Robolectric tests for the start-up path and the Wi-Fi screens. A first launch goes from the
 * splash screen to the intro and back, after which the default rooms, scenes and pictures are
 * built and the network input screen is opened. A later launch with a stored lamp on the current
 * network opens MainActivity and starts WifiService. The tests also cover SplashActivity2, which
 * waits for a system-state broadcast and otherwise shows an error dialog, the device list search,
 * and the network input and choice screens. LampManager's static lists are cleared before each
 * test and DbHolder is released after each. AppConfig.product is changed in one test and set back
 * in its finally block.
 */
package com.zalderix.multylamp.ui.activity;

import static com.zalderix.multylamp.LampRig.waitFor;
import static com.zalderix.multylamp.LampRig.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.flyco.dialog.widget.NormalDialog;
import com.lidroid.xutils.DbUtils;
import com.zalderix.multylamp.LampRig;
import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.DbHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.entity.Scene;
import com.zalderix.multylamp.entity.UserWifi;
import com.zalderix.multylamp.service.WifiService;
import com.zalderix.multylamp.util.FileLog;
import com.zalderix.multylamp.util.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LampRig rig;

    @Before
    public void setUp() {
        // The lists are static and would otherwise carry lamps from one test into the next.
        LampManager.clearLists();
    }

    @After
    public void tearDown() {
        if (rig != null) rig.close();
        DbHolder.release();
    }

    /**
     * Polls until the activity has started another screen, then returns that intent.
     */
    private Intent nextActivity(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void firstLaunchShowsTheIntroThenBuildsTheDatabaseAndAsksForTheWifi() throws Exception {
        wifi("Home");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent intro = nextActivity(splash);
        assertEquals(FirstStartActivity.class.getName(), intro.getComponent().getClassName());

        FirstStartActivity first = Robolectric.buildActivity(FirstStartActivity.class, intro).setup().get();
        ViewPager pager = first.findViewById(R.id.view_pager);
        // Page 4 is the last intro page. The ViewPager also keeps neighbouring pages as children,
        // so the loop presses only the button that is visible.
        pager.setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            android.view.View button = pager.getChildAt(i).findViewById(R.id.button);
            if (button.getVisibility() == android.view.View.VISIBLE) button.performClick();
        }
        Intent back = nextActivity(first);
        assertEquals(SplashActivity.class.getName(), back.getComponent().getClassName());

        // The splash screen is built again from the intent the intro returned; on this run it
        // fills the database.
        splash = Robolectric.buildActivity(SplashActivity.class, back).setup().get();
        assertEquals(InputWifiActivity.class.getName(), nextActivity(splash).getComponent().getClassName());
        DbUtils db = DbHolder.getInstance().getDbUtils(app);
        // A first run leaves 4 rooms, 12 scenes and the default scene pictures in the pictures
        // directory.
        assertEquals(4, db.findAll(Room.class).size());
        assertEquals(12, db.findAll(Scene.class).size());
        assertTrue(new File(FileLog.getPicturesDir(app), "defaultSceneRomantic").exists());
        assertTrue(new File(FileLog.getPicturesDir(app), "defaultSceneRoom_Add").exists());
    }

    @Test
    public void withLampsKnownForTheNetworkTheAppOpensMainAndWifiService() throws Exception {
        wifi("Home");
        SettingsStore.save(app, "versionName", "1.0");
        // Storing a version name and a database version beforehand makes the splash screen skip
        // the intro.
        SettingsStore.save(app, "dbVersion", 128);
        Lamp lamp = new Lamp();
        lamp.setMac("A0B1C2D3E4F5");
        // The lamp is saved under "Home", the network set up by wifi("Home"), so it counts as
        // known for that network.
        lamp.setWifiName("Home");
        DbHolder.getInstance().getDbUtils(app).saveBindingId(lamp);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextActivity(splash).getComponent().getClassName());
        assertEquals(WifiService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The stored lamp is loaded into LampManager.lamps during start-up.
        assertEquals(1, LampManager.lamps.size());
        // The next launch goes the same way, without the intro.
        assertEquals("1.0", SettingsStore.getString(app, "versionName"));
    }

    @Test
    public void splash2GoesOnAfterAStateReportAndOtherwiseShowsItsErrorAfter30s() throws Exception {
        // Left before its next step: nothing more happens.
        org.robolectric.android.controller.ActivityController<SplashActivity2> left = Robolectric.buildActivity(SplashActivity2.class).setup();
        app.sendBroadcast(new Intent("com.zalderix.multylamp.service.ACTION_GET_SYSTEM_STATE"));
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is destroyed before its next step runs, so even 30 s of looper time must
        // start nothing and show no dialog.
        left.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());

        Activity splash = Robolectric.buildActivity(SplashActivity2.class).setup().get();
        app.sendBroadcast(new Intent("com.zalderix.multylamp.service.ACTION_GET_SYSTEM_STATE"));
        // A state report, plus two seconds of looper time, moves the screen on to MainActivity and
        // finishes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        splash = Robolectric.buildActivity(SplashActivity2.class).setup().get();
        // Without a state report, the error dialog is showing after 30 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(ShadowDialog.getLatestDialog() instanceof NormalDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void wifiDeviceListShowsTheControllerOnceAndThePickedOneOpensWithItsLamp() throws Exception {
        rig = new LampRig(0x91);
        LampManager.clearLists();
        AppConfig.product = ConfigEntity.Product_Entity.SingleLamp;
        try {
            WifiDeviceListActivity activity = Robolectric.buildActivity(WifiDeviceListActivity.class).setup().get();
            activity.findViewById(R.id.btn_searchDev).performClick();
            final RecyclerView list = activity.findViewById(R.id.myList);
            // Waits for the first result, then gives later replies 200 ms of real time and two
            // idles. The count must still be 1, so the same device is never listed twice.
            waitFor(() -> list.getAdapter().getItemCount() == 1);
            Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, list.getAdapter().getItemCount());

            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            // The lists are emptied first, so the selected lamp checked below can only come from
            // the device that was tapped.
            LampManager.clearLists();
            Activity splash = Robolectric.buildActivity(SplashActivity2.class, nextActivity(activity)).setup().get();
            assertEquals(AppConfig.targetActivity.getName(), nextActivity(splash).getComponent().getClassName());
            assertEquals(1, LampManager.selectedLamps.size());
            // The tapped device's lamp, with its MAC, is the one selected for the target screen.
            assertEquals("A0B1C2D3E4F5", LampManager.selectedLamps.get(0).getMac());
            app.sendBroadcast(new Intent("com.zalderix.multylamp.service.ACTION_GET_SYSTEM_STATE"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // After a state report the lamp also appears in LampManager.lamps.
            assertEquals(1, LampManager.lamps.size());
        } finally {
            // AppConfig.product is static, so it is set back here even when an assertion fails.
            AppConfig.product = ConfigEntity.Product_Entity.Multi;
        }
    }

    @Test
    public void inputWifiKeepsThePasswordOfEachNetwork() throws Exception {
        wifi("Home", "Home", "Garden");
        UserWifi garden = new UserWifi();
        garden.setName("Garden");
        garden.setPassword("gardenpass");
        DbHolder.getInstance().getDbUtils(app).saveBindingId(garden);
        InputWifiActivity activity = Robolectric.buildActivity(InputWifiActivity.class).setup().get();
        EditText password = activity.findViewById(R.id.psw);
        // No password is stored for the current network, so the field starts empty.
        assertEquals("", password.getText().toString());
        Thread.sleep(200);
        // A short real wait followed by idle lets work begun at setup post its results before the
        // name field is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.name).performClick();
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.listView);
        // The popup lists two networks; position 1 is Garden, and picking it fills in Garden's
        // stored password.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        assertEquals("Garden", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertEquals("gardenpass", password.getText().toString());
    }

    @Test
    public void inputWifiHandsALampNetworkToTheConfigurationScreen() throws Exception {
        wifi("Home", "Home", "WSL_1");
        InputWifiActivity activity = Robolectric.buildActivity(InputWifiActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.psw)).setText("homepass1");
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.nextStep).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigingWifiActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("homepass1", next.getStringExtra("userWifiPassword"));
        // A network named WSL_1 is passed on as a lamp network, together with the typed password.
        assertEquals("WSL_1", next.getStringArrayListExtra("deviceWifiNameList").get(0));
    }

    @Test
    public void inputWifiJoinsTheChosenNetworkAndGoesOn() throws Exception {
        WifiManager wifi = wifi("Home", "Home", "Garden");
        InputWifiActivity activity = Robolectric.buildActivity(InputWifiActivity.class).setup().get();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.name).performClick();
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.listView)).performItemClick(null, 1, 1);
        ((EditText) activity.findViewById(R.id.psw)).setText("gardenpass");
        activity.findViewById(R.id.nextStep).performClick();
        // Next adds a configuration for the picked network, with its SSID in quotes, and enables
        // that same network.
        assertEquals("\"Garden\"", wifi.getConfiguredNetworks().get(0).SSID);
        assertEquals(wifi.getConfiguredNetworks().get(0).networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        shadowOf(wifi.getConnectionInfo()).setSSID("Garden");
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED);
        // Simulates the phone joining Garden. The connected-state broadcast is what moves the
        // screen on.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SplashActivity2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Garden", SettingsStore.getString(app, "wifiName"));
        UserWifi saved = DbHolder.getInstance().getDbUtils(app).findFirst(com.lidroid.xutils.db.sqlite.Selector.from(UserWifi.class).where("name", "=", "Garden"));
        // The password used for the join is saved in a UserWifi row named after the network.
        assertEquals("gardenpass", saved.getPassword());
    }

    @Test
    public void chooseWifiGoesOnWhenTheCurrentNetworkIsTapped() throws Exception {
        wifi("Home", "Garden", "Home");
        ChooseWifiActivity activity = Robolectric.buildActivity(ChooseWifiActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.lv_bleList);
        // Two networks are listed once the screen has loaded them.
        waitFor(() -> list.getChildCount() == 2);
        // Position 1 is Home, the network given first to wifi(...); tapping it moves straight on
        // to SplashActivity2 and stores it as wifiName.
        list.performItemClick(null, 1, 1);
        assertEquals(SplashActivity2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Home", SettingsStore.getString(app, "wifiName"));
    }
}
