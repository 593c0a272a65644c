/*
 * Sets up one test's lamp world: it clears static lamp state, starts a LampController on loopback
 * with one lamp per given type, and writes its host, port and the Wi-Fi name into SettingsStore.
 * When types are given, it also creates and starts WifiService. It then waits until every lamp has
 * reached LampManager.newLamps, merges them into LampManager.lamps and selects them all. The
 * static helpers fake the Wi-Fi state, work dialogs and view trees, store rooms, save bitmaps and
 * poll conditions while letting the main looper run. close() must follow each rig to undo the
 * service, controller and database holder.
 */
package com.zalderix.multylamp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.core.DbHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.service.WifiService;
import com.zalderix.multylamp.ui.fragment.RoomFragment;
import com.zalderix.multylamp.util.FileLog;
import com.zalderix.multylamp.util.SettingsStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.LampController;

/**
 * The lamp controller stand-in on loopback, one lamp per type given (ids 1, 2, ...), WifiService
 * pointed at it and started as Android starts it, and the lamps it reports merged into
 * LampManager.lamps and selected.
 */
public class LampRig {
    /**
     * The Robolectric application of the current test; every settings write and service below uses
     * it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final LampController controller;
    /**
     * Stays null when the rig is built without types, and close() then has no service to destroy.
     */
    private ServiceController<WifiService> service;

    public LampRig(int... types) throws Exception {
        // As in a new process: no lamps, and no room page kept from an earlier run.
        LampManager.clearLists();
        // Reflection clears the static page held on RoomFragment, so a page from an earlier test
        // is not reused.
        ReflectionHelpers.setStaticField(RoomFragment.class, "instance", null);
        controller = new LampController(0);
        // Lamp ids count from 1 in type order, all with the same MAC text: types 0x91 and 0x92
        // give lamps 1 and 2.
        for (int i = 0; i < types.length; i++) controller.addLamp(i + 1, "A0B1C2D3E4F5", types[i]);
        controller.start();
        // The port is read back with getPort() only after start(), and that value is what the app
        // is told to use.
        SettingsStore.save(app, "lampHost", "127.0.0.1");
        SettingsStore.save(app, "lampPort", controller.getPort());
        SettingsStore.save(app, "wifiName", "Home");
        if (types.length > 0) {
            // create() then one startCommand, the order Android uses for a started service.
            service = Robolectric.buildService(WifiService.class).create().startCommand(0, 1);
            // Waits until the service has found one lamp per type; fails after the waitFor limit
            // if fewer arrive.
            waitFor(() -> LampManager.newLamps.size() == types.length);
            LampManager.mergeNewLamps(app);
            // Every merged lamp is selected, so commands in a test go to all of them.
            LampManager.selectedLamps.addAll(LampManager.lamps);
        }
    }

    public LampController.Lamp lamp(int id) {
        // Ids start at 1, so lamp 1 sits at index 0 of the controller's list.
        return controller.lamps.get(id - 1);
    }

    /** The phone is on the network current and sees the networks ssids, at -50 dBm. */
    public static WifiManager wifi(String current, String... ssids) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            result.level = -50;
            results.add(result);
        }
        // Called with only a current name, as AppStart does, this sets an empty scan result list.
        shadowOf(wifi).setScanResults(results);
        shadowOf(wifi.getConnectionInfo()).setSSID(current);
        return wifi;
    }

    /** Chooses an entry of the list in the dialog shown last. */
    public static void clickEntry(int entry) {
        // Searches the last dialog's whole decor view and takes the first ListView found.
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // The entry number serves as both position and row id; no row view is passed.
        list.performItemClick(null, entry, entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of a type in a view tree. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, parent before children: a match at the root is returned at once, and a tree
        // without one gives null.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Stores a room with the default picture. */
    public static Room room(String name) throws Exception {
        Room room = new Room();
        room.setName(name);
        // The picture path is built under the app's pictures directory; no file is written here.
        room.setPicPath(FileLog.getPicturesDir(RuntimeEnvironment.getApplication()) + "/defaultSceneLiving room");
        DbHolder.getInstance().getDbUtils(RuntimeEnvironment.getApplication()).saveBindingId(room);
        return room;
    }

    /** Writes the bitmap to the file as a PNG, as a camera or a gallery leaves a picture. */
    public static File savePng(Bitmap bitmap, File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** Types text into the input dialog shown last and presses OK. */
    public static void input(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText(text);
        dialog.findViewById(R.id.btnOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the progress dialog of a picture thread has been shown and closed again. */
    public static void waitForProgressClosed() throws Exception {
        // Passes only once the latest dialog is a ProgressDialog that is no longer showing, so it
        // also times out when no progress dialog is ever shown.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of 20 ms looper time plus 20 ms real sleep, about 10 s of each; the
        // check comes first, so a condition already true returns at once, and an exception from
        // the condition ends the wait.
        for (int i = 0; i < 500; i++) {
            if (condition.call()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        fail("timed out");
    }

    public void close() {
        // The service is destroyed before the controller closes, then the database holder is
        // released for the next test.
        if (service != null) service.destroy();
        controller.close();
        DbHolder.release();
    }
}
