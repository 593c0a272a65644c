/*
 * Sends a colour chosen from the ImageSlidePanel to every lamp in LampManager.selectedLamps. The
 * panel reports a colour through onColorSelected. Each lamp is then sent the RGB value through
 * DataService, and its local state is set to mode 0 and on. A main-thread Handler starts the
 * panel's animation 1200 ms after the screen is created.
 */
package com.zalderix.multylamp.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.widget.ImageSlidePanel;

import java.util.List;

public class ImageSliderActivity extends BaseActivity implements ImageSlidePanel.OnGetColorListener {
    private ImageSlidePanel slidePanel;
    private List<Lamp> lamps;
    private Handler handler;

    @Override
    public void onColorSelected(int r, int g, int b) {
        // Pure black (0, 0, 0) is ignored, so nothing is sent and no lamp's local state changes.
        if (!(r == 0 && g == 0 && b == 0)) {
            for (int i = 0; i < lamps.size(); i++) {
                Lamp lamp = lamps.get(i);
                DataService.getInstance().send(this, lamp.getIp(), 161, lamp.getLampId(), r, g, b);
                // The local mode and on-state are updated right after each send call, without
                // checking whether the send succeeded.
                lamp.setModeId(0);
                lamp.setOn(true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_slider);
        // Points at the shared list of selected lamps, so each colour goes to whatever is selected
        // at that moment.
        lamps = LampManager.selectedLamps;

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Color In Image");
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);

        slidePanel = (ImageSlidePanel) findViewById(R.id.image_slide_panel);
        slidePanel.setOnGetColorListener(this);


        // Created in onCreate, this handler runs on the main thread, so starting the animation
        // there touches the view from the UI thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                slidePanel.startAnimation();
            }
        };

        // After 1200 ms the posted runnable sends an empty message to the same handler.
        // handleMessage ignores the message contents and starts the slide animation.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1);
            }
        }, 1200);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
