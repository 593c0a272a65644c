/*
 * Runs WifiService against a LampController on a local UDP port, with its host, port and wifi name
 * put in SettingsStore before each test. An IP_INIT broadcast or the start command makes the
 * service query the controller and add the reported lamps to LampManager.newLamps. Commands sent
 * through DataService reach the controller's lamps. The last test swaps the controller for a plain
 * socket so it can send hand-made answers.
 */
package com.zalderix.multylamp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static com.zalderix.multylamp.LampRig.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zalderix.multylamp.core.DbHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.util.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import standin.LampController;

@RunWith(RobolectricTestRunner.class)
public class WifiServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LampController controller;
    private ServiceController<WifiService> service;

    @Before
    public void setUp() throws Exception {
        LampManager.clearLists();
        // Port 0 lets the system pick a free port, which getPort then gives.
        controller = new LampController(0);
        controller.start();
        SettingsStore.save(app, "lampHost", "127.0.0.1");
        SettingsStore.save(app, "lampPort", controller.getPort());
        SettingsStore.save(app, "wifiName", "Home");
    }

    @After
    public void tearDown() {
        // Only tests that build the service set it.
        if (service != null) service.destroy();
        controller.close();
        DbHolder.release();
    }

    private int broadcasts(String action) {
        int n = 0;
        // Counts every matching broadcast since the test began.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) if (action.equals(intent.getAction())) n++;
        return n;
    }

    @Test
    public void ipInitBringsTheControllersLampsWithTheirState() throws Exception {
        // Both lamps share one MAC and differ by number.
        controller.addLamp(1, "A0B1C2D3E4F5", 0x91).lightness = 60;
        controller.addLamp(2, "A0B1C2D3E4F5", 0x92).on = false;
        service = Robolectric.buildService(WifiService.class).create();

        app.sendBroadcast(new Intent("com.zalderix.multylamp.service.IP_INIT"));
        waitFor(() -> LampManager.newLamps.size() == 2);
        Lamp first = LampManager.newLamps.get(0);
        assertEquals("A0B1C2D3E4F5", first.getMac());
        assertEquals("127.0.0.1", first.getIp());
        assertEquals(60, first.getLightness());
        assertEquals(0x91, first.getType());
        assertFalse(LampManager.newLamps.get(1).isOn());
        // One broadcast of each action is sent per reported lamp.
        assertEquals(2, broadcasts("wifiServiceGetLampUDPInfo"));
        assertEquals(2, broadcasts("com.zalderix.multylamp.service.ACTION_GET_SYSTEM_STATE"));
    }

    @Test
    public void sentCommandsChangeTheLampAndTheNextReportShowsIt() throws Exception {
        final LampController.Lamp lamp = controller.addLamp(1, "A0B1C2D3E4F5", 0x92);
        // Starting the service queries the lamps without any IP_INIT broadcast.
        service = Robolectric.buildService(WifiService.class).create().startCommand(0, 1);
        waitFor(() -> LampManager.newLamps.size() == 1);
        LampManager.mergeNewLamps(app);

        DataService.getInstance().send(app, "127.0.0.1", 163, 1, 0x12);
        DataService.getInstance().send(app, "127.0.0.1", 161, 1, 10, 20, 30);
        // Both commands must arrive: the lamp switched off and its blue at 30.
        waitFor(() -> !lamp.on && lamp.b == 30);
        assertEquals(10, lamp.r);

        // A fresh query brings the off state into the merged lamp.
        app.sendBroadcast(new Intent("com.zalderix.multylamp.service.IP_INIT"));
        waitFor(() -> !LampManager.lamps.get(0).isOn());
    }

    /** ConfigingWifiActivity hands on a null frame for a password it refuses. */
    @Test
    public void aNullFrameSendsNothingAndThrowsOnNoThread() throws Exception {
        final Throwable[] thrown = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Any exception on another thread is caught here so the test can fail on it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        try {
            final LampController.Lamp lamp = controller.addLamp(1, "A0B1C2D3E4F5", 0x92);
            service = Robolectric.buildService(WifiService.class).create();
            // A null frame goes first, and the command after it must still reach the lamp.
            DataService.getInstance().send(app, null, "127.0.0.1");
            DataService.getInstance().send(app, "127.0.0.1", 163, 1, 0x12);
            waitFor(() -> !lamp.on);
            // Gives a late failure on another thread time to surface before the check.
            Thread.sleep(100);
            assertNull(thrown[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** The test plays the controller, answering the state query with a bad and then a good frame. */
    @Test
    public void anAnswerWithAWrongChecksumIsDropped() throws Exception {
        // The controller's socket is closed, and a bare socket on a free port takes its place.
        controller.close();
        DatagramSocket fake = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        SettingsStore.save(app, "lampPort", fake.getLocalPort());
        service = Robolectric.buildService(WifiService.class).create().startCommand(0, 1);
        final DatagramPacket query = new DatagramPacket(new byte[64], 64);
        fake.setSoTimeout(100);
        // Polls in 100 ms timeouts until the service's query arrives.
        waitFor(() -> {
            try {
                fake.receive(query);
                return true;
            } catch (java.net.SocketTimeoutException e) {
                return false;
            }
        });
        // The query's fourth byte equals the type the answers below carry.
        assertEquals((byte) 228, query.getData()[3]);

        byte[] status = {(byte) 0xfe, (byte) 0xef, 10, (byte) 0xe4, 1, 0x11, 50, 0, 0, 0, 0, (byte) 0x91, 0};
        int sum = 0;
        // The checksum covers bytes 3 to 11: 228 + 1 + 17 + 50 + 145 = 441.
        for (int i = 3; i < 12; i++) sum += status[i] & 0xff;
        // The first answer, for lamp 1, carries (441 xor 0xff) + 1, one above the right value.
        status[12] = (byte) ((sum ^ 0xff) + 1);
        fake.send(new DatagramPacket(status, status.length, query.getSocketAddress()));
        status[4] = 2;
        // The second answer, for lamp 2, has a sum of 442 and a correct checksum.
        status[12] = (byte) ((sum + 1) ^ 0xff);
        fake.send(new DatagramPacket(status, status.length, query.getSocketAddress()));
        waitFor(() -> LampManager.newLamps.size() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Only lamp 2 is added, so the lamp 1 frame was dropped.
        assertEquals(1, LampManager.newLamps.size());
        assertEquals(2, LampManager.newLamps.get(0).getLampId());
        fake.close();
    }
}
