/*
 * Hosts the main screen: a navigation drawer swaps fragments into frameLayout_main and sets the
 * toolbar title, starting with HomeFragment. A Timer ticks once a second from onCreate, and each
 * tick posts to the main thread a call to LampManager.mergeNewLamps followed by checkConfigLamp,
 * which opens ConfigLampActivity when room 0 has lamps and that screen is not already on top. The
 * back key shows ExitDialog instead of leaving, and onDestroy cancels the timer.
 */
package com.zalderix.multylamp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.util.DeviceUtil;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.ui.dialog.ExitDialog;
import com.zalderix.multylamp.ui.fragment.HomeFragment;
import com.zalderix.multylamp.ui.fragment.ManageFragment;
import com.zalderix.multylamp.ui.fragment.SceneFragment;
import com.zalderix.multylamp.ui.fragment.SettingFragment;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity {
    private Toolbar toolbar;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;

    /**
     * Each item replaces the fragment with a new instance and sets its title. The drawer closes
     * for any item, even an unmatched id, and returning false leaves the item not shown as
     * selected.
     */
    private NavigationView.OnNavigationItemSelectedListener navListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_home:
                    getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_main, new HomeFragment()).commit();
                    getSupportActionBar().setTitle(getString(R.string.menu_section1));
                    break;
                case R.id.menu_Theme:
                    getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_main, new SceneFragment()).commit();
                    getSupportActionBar().setTitle(getString(R.string.menu_section2));
                    break;
                case R.id.menu_group:
                    getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_main, new ManageFragment()).commit();
                    getSupportActionBar().setTitle(getString(R.string.menu_section3));
                    break;
                case R.id.menu_lamp:
                    getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_main, new SettingFragment()).commit();
                    getSupportActionBar().setTitle(getString(R.string.menu_section4));
                    break;
            }
            drawerLayout.closeDrawer(navigationView);
            return false;
        }
    };

    private void initViews() {
        toolbar = findViewById(R.id.tool_bar);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation_view);
        // The first header view holds a close icon that shuts the drawer.
        ImageView cancelView = navigationView.getHeaderView(0).findViewById(R.id.menu_cancel);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        actionBar.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        navigationView.setNavigationItemSelectedListener(navListener);
        // add, not replace, because the container is empty when the activity starts.
        getSupportFragmentManager().beginTransaction().add(R.id.frameLayout_main, new HomeFragment()).commit();
        actionBar.setTitle(R.string.Control);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.closeDrawers();
            }
        });
    }

    private void showExitDialog() {
        new ExitDialog(this).show();
    }

    private Timer timer;
    private TimerTask timerTask;

    /**
     * Delay 0 and period 1000 ms: the first tick is immediate. Timer runs on its own thread, so
     * the work is posted with runOnUiThread to reach LampManager and start activities on the main
     * thread. Any exception while posting is swallowed, and the next tick still runs.
     */
    private void startTimer() {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LampManager.mergeNewLamps(MainActivity.this);
                            checkConfigLamp();
                        }
                    });

                } catch (Exception e) {
                }
            }

        };
        timer.schedule(timerTask, 0, 1000);
    }

    /**
     * Runs every second, so the top-activity check keeps a new ConfigLampActivity from opening on
     * each tick while one is already showing.
     */
    private void checkConfigLamp() {
        if (LampManager.getLampsByRoom(0).size() > 0 &&
                !DeviceUtil.getTopActivityName(MainActivity.this).equals(ConfigLampActivity.class.getName())) {
            startActivity(new Intent(this, ConfigLampActivity.class));
        }
    }

    /**
     * Does the same as the Theme menu item, for callers outside this class.
     */
    public void showSceneFragment() {
        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_main, new SceneFragment()).commit();
        getSupportActionBar().setTitle(getString(R.string.menu_section2));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        initViews();
        startTimer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the task stops further ticks from posting work after the activity is gone, and
        // cancelling the timer ends its thread.
        if (timer != null && timerTask != null)
            timerTask.cancel();
        if (timer != null) timer.cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("", "keyCode:" + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                drawerLayout.openDrawer(Gravity.START);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
