/*
 * Shows the control pages for the lamps in LampManager.selectedLamps, choosing the page set from
 * the first lamp's type code and whether it has music. The tab strip is hidden, so the user
 * changes pages by swiping, and the action bar title, which starts as the lampName extra, follows
 * the selected page. A looping alert image appears only when there is more than one page. Back and
 * the up arrow either close the screen or, depending on AppConfig, show an exit dialog or open the
 * Bluetooth device list.
 */
package com.zalderix.multylamp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.music.fragment.MusicListFragment;
import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.ui.adapter.FragmentTabAdapter;
import com.zalderix.multylamp.ui.dialog.ExitDialog;
import com.zalderix.multylamp.ui.fragment.DoubleColorFragment;
import com.zalderix.multylamp.ui.fragment.ItemPicFragment;
import com.zalderix.multylamp.ui.fragment.RGBColorFragment;
import com.zalderix.multylamp.ui.fragment.SingleColorFragment2;
import com.zalderix.multylamp.ui.fragment.TimerFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 控制灯
 */
public class ControlActivity extends BaseActivity {
    /**
     * The same list object as LampManager.selectedLamps. It must hold at least one lamp before
     * this screen is created, because initTabs reads element 0.
     */
    List<Lamp> lamps;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ImageView alertImage;

    private void initTabs() {
        final List<String> titles = new ArrayList<>();
        final List<Fragment> fragments = new ArrayList<>();
        // Type codes 0x90 to 0x94 each add their own pages, and any other code adds none. A music
        // page follows if the first lamp has music, and TimerFragment under the Setting title
        // always comes last, so there are 1 to 5 pages. Example: type 0x93 with music gives Photo,
        // RGB, White, Music, Setting.
        if (lamps.get(0).getType() == 0x90) {
            fragments.add(new SingleColorFragment2());
            titles.add(getString(R.string.Light));
        } else if (lamps.get(0).getType() == 0x91) {
            fragments.add(new ItemPicFragment());
            titles.add(getString(R.string.Photo));
            fragments.add(new DoubleColorFragment());
            titles.add(getString(R.string.Light));
        } else if (lamps.get(0).getType() == 0x92) {
            fragments.add(new ItemPicFragment());
            titles.add(getString(R.string.Photo));
            fragments.add(new RGBColorFragment());
            titles.add(getString(R.string.RGB));
        } else if (lamps.get(0).getType() == 0x93) {
            fragments.add(new ItemPicFragment());
            titles.add(getString(R.string.Photo));
            fragments.add(new RGBColorFragment());
            titles.add(getString(R.string.RGB));
            fragments.add(new SingleColorFragment2());
            titles.add(getString(R.string.White));
        }else if(lamps.get(0).getType()==0x94){
            fragments.add(new ItemPicFragment());
            titles.add(getString(R.string.Control));
            fragments.add(new RGBColorFragment());
            titles.add(getString(R.string.Scene));
            fragments.add(new DoubleColorFragment());
            titles.add(getString(R.string.Control));
        }
        if (lamps.get(0).isHasMusic()) {
            fragments.add(new MusicListFragment());
            titles.add(getString(R.string.Music));
        }
        fragments.add(new TimerFragment());
        titles.add(getString(R.string.Setting));
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        FragmentTabAdapter pageAdapter = new FragmentTabAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(pageAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(pageAdapter);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // The strip stays hidden after setup; the titles still reach the action bar through the
        // page listener below.
        tabLayout.setVisibility(View.GONE);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.i("", "viewpager position:" + position);
                // Titles and fragments were added in pairs, so the page position picks the
                // matching title.
                getSupportActionBar().setTitle(titles.get(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void showExitDialog() {
        ExitDialog exitDialog = new ExitDialog(this);
        exitDialog.show();
    }

    /**
     * Reads the page count from the adapter, so it must run after initTabs. Example: type 0x90
     * without music gives SingleColorFragment2 and TimerFragment, two pages, so the alert shows;
     * only an unmatched type with no music leaves a single page and hides it.
     */
    public void updateAlertVisibility(){
        if(viewPager.getAdapter().getCount()==1){
            alertImage.setVisibility(View.GONE);
        }else{
            alertImage.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.silde_alpha);
            alertImage.setAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    alertImage.clearAnimation();
                    if(alertImage.getVisibility()==View.VISIBLE){
                        alertImage.startAnimation(animation);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);
        lamps = LampManager.selectedLamps;
        String lightName = getIntent().getStringExtra("lampName");
        if (lightName == null){
            lightName = getString(R.string.Control);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(lightName);
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        initTabs();
        alertImage = (ImageView)findViewById(R.id.image_alert);
        updateAlertVisibility();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed: when AppConfig.product is Multi the screen closes, otherwise
        // ExitDialog is shown. Other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (AppConfig.product == ConfigEntity.Product_Entity.Multi) {
                finish();
            } else showExitDialog();
        } else return super.onKeyDown(keyCode, event);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // For products other than Multi, the up arrow does not close this screen. With the
                // Bluetooth protocol it opens BLEDeviceListActivity; otherwise it does nothing
                // before the default handling.
                if (AppConfig.product == ConfigEntity.Product_Entity.Multi) finish();
                else {
                    if (AppConfig.protocol == ConfigEntity.Protocol.Bluetooth)
                        startActivity(new Intent(this, BLEDeviceListActivity.class));
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
