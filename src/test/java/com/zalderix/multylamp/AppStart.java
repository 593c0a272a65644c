/*
 * Drives the app from its first screen through up to eight activities in one Robolectric test,
 * with two lamps served on loopback and the phone on the Wi-Fi "Home". Each round builds the
 * activity named by the last start request, idles the main looper, then prints and screenshots the
 * screen. It then polls for the next activity start, starting any services the app asked for along
 * the way and tapping once as a person would. The services map keeps one instance per service
 * class across rounds, so later start requests reach the same service. The rig must exist before
 * the loop and be closed after it.
 */
package com.zalderix.multylamp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.ui.activity.FirstStartActivity;
import com.zalderix.multylamp.ui.activity.InputWifiActivity;
import com.zalderix.multylamp.ui.activity.SplashActivity;
import com.zalderix.multylamp.util.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: runs the app as Android would, on Robolectric, with the lamp controller stand-in (two
 * lamps) on 127.0.0.1 and the phone on the Wi-Fi "Home". It launches SplashActivity, then starts
 * each activity and service the app starts, idling the main looper between them, and taps where a
 * person would (the intro's last button, the Wi-Fi screen's next step). It prints each screen's
 * name and saves a screenshot of it under target/screens/. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Keyed by service class name: a service is created on its first start request, and every
     * later request goes to that same instance, as Android keeps one instance of a started
     * service.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        // Set before the rig and before SplashActivity, so the connection already reports "Home"
        // when the app first reads it; with no ssids given, the scan results are empty.
        LampRig.wifi("Home");
        LampRig rig = new LampRig();
        // The rig is built with no types, so it starts no WifiService itself; these two lamps, ids
        // 1 and 2, are for the service the app starts on its own.
        rig.controller.addLamp(1, "A0B1C2D3E4F5", 0x91);
        rig.controller.addLamp(2, "A0B1C2D3E4F5", 0x92);
        new File("target/screens").mkdirs();
        Intent next = new Intent(rig.app, SplashActivity.class);
        // At most eight screens; the loop also ends early when a screen starts no further activity
        // within its wait.
        for (int screen = 1; screen <= 8 && next != null; screen++) {
            // The intent is passed on so its extras reach the new activity; setup() takes it
            // through create, start and resume.
            Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            String name = activity.getClass().getSimpleName();
            System.out.println("screen " + screen + ": " + name);
            save(activity, "target/screens/" + screen + "-" + name + ".png");
            next = null;
            // Up to 200 rounds, each moving the looper clock 50 ms and sleeping 20 ms, so a screen
            // gets about 10 s of looper time before it counts as the last one.
            for (int wait = 0; wait < 200 && next == null; wait++) {
                startServices(rig);
                // Only once, in round 10, after the screen has had 500 ms of looper time to
                // settle.
                if (wait == 10) tapAsAPerson(activity);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                next = shadowOf(activity).getNextStartedActivity();
                // A system screen (such as the location settings) is the host's, not shown here.
                if (next != null && next.getComponent() == null) next = null;
                // The real sleep gives the app's own threads and the lamp controller time to run,
                // which idling the looper alone does not.
                Thread.sleep(20);
            }
        }
        rig.close();
    }

    @SuppressWarnings("unchecked")
    private void startServices(LampRig rig) throws Exception {
        // Drains every service start the app has asked for since the last call; an empty queue
        // gives null and ends the loop.
        for (Intent intent; (intent = shadowOf(rig.app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            // The app's data reset clears the settings: the Wi-Fi one points at the stand-in again.
            SettingsStore.save(rig.app, "lampHost", "127.0.0.1");
            SettingsStore.save(rig.app, "lampPort", rig.controller.getPort());
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
            }
            // Each request is delivered with flags 0 and start id 1.
            services.get(name).startCommand(0, 1);
        }
    }

    /**
     * Taps only on the two screens that wait for a person; any other screen is left to move on by
     * itself.
     */
    private static void tapAsAPerson(Activity activity) {
        if (activity instanceof FirstStartActivity) {
            ViewPager pager = activity.findViewById(R.id.view_pager);
            // Jumps to the fifth page and idles so the pager lays it out before its buttons are
            // looked at.
            pager.setCurrentItem(4);
            shadowOf(Looper.getMainLooper()).idle();
            // Clicks the button of each page the pager holds as a child, but only where that
            // button is visible.
            for (int i = 0; i < pager.getChildCount(); i++) {
                View button = pager.getChildAt(i).findViewById(R.id.button);
                if (button.getVisibility() == View.VISIBLE) button.performClick();
            }
        } else if (activity instanceof InputWifiActivity) {
            activity.findViewById(R.id.nextStep).performClick();
        }
    }

    private static void save(Activity activity, String path) throws Exception {
        // Draws the whole window into a bitmap the size the root was laid out at; GraphicsMode
        // NATIVE lets the canvas produce real pixels, and createBitmap rejects a zero width or
        // height.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        LampRig.savePng(bitmap, new File(path));
    }
}
