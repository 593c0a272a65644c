/*
 * Lets the user pick a colour or a white level from a photo and sends each pick at once to every
 * lamp in LampManager.selectedLamps, with a seek bar for brightness. onCreate loads temp.jpg from
 * the external cache directory, resizes it and places it in a SelfView, and registers this
 * activity as both of its listeners. The two pick callbacks update each lamp and one shared
 * JColor, and set colorChanged. Save returns a result only after a pick; otherwise it shows the
 * prompt again. Back and home return the same result with isCancel set to true.
 */
package com.zalderix.multylamp.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.JColor;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.widget.SelfView;
import com.zalderix.multylamp.util.BitmapUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SelfColorActivity extends BaseActivity implements SelfView.OnGetColorListener, SelfView.OnGetDoubleColorListener
{
    /**
     * Set in onCreate to the same list object as LampManager.selectedLamps, so state and lightness
     * changes made here are visible through LampManager too.
     */
    private List<Lamp> lamps;
    /**
     * Set by either pick callback and never cleared; Save finishes only when it is true.
     */
    private boolean colorChanged;
    /**
     * The only JColor returned to the caller; each pick overwrites it, so a result holds just the
     * last pick.
     */
    JColor jColor = new JColor();

    /**
     * Both buttons only dismiss; the left label is empty, so one visible OK button remains.
     */
    private void showPickColorDialog()
    {
        final NormalDialog dialog = new NormalDialog(this);
        dialog.title(getString(R.string.KindlyReminder)).content(getString(R.string.PleasePickColor)).btnText("", getString(R.string.OK));
        dialog.setOnBtnClickL(new OnBtnClickL() {
            @Override
            public void onBtnClick() {
                dialog.dismiss();
            }
        }, new OnBtnClickL() {
            @Override
            public void onBtnClick() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_color007);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.menu_close);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.SelfDefine));

        // Later code reads lamps.get(0), so at least one lamp must be selected before this screen
        // opens.
        lamps = LampManager.selectedLamps;

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.parent);

        //获取照片对应的bitmap
        FileInputStream fis = null;
        try {fis = new FileInputStream(getExternalCacheDir().getAbsolutePath() + "/temp.jpg");} catch (FileNotFoundException e) {e.printStackTrace();}
        Bitmap bitmap = BitmapFactory.decodeStream(fis);
        try {if (fis != null) fis.close();} catch (IOException e) {e.printStackTrace();}
        Log.i("", "处理前的bitmap width:" + bitmap.getWidth() + " height:" + bitmap.getHeight());

        // SelfView receives the resized bitmap, not the decoded original.
        bitmap = BitmapUtil.resize(bitmap, 500, 500);

        //添加自定义的View
        SelfView selfView = new SelfView(this, bitmap, true);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        selfView.setLayoutParams(flp);
        selfView.setOngetColorListener(this);
        selfView.setOnGetDoubleColorListener(this);
        frameLayout.addView(selfView);

        SeekBar lightSeekBar = (SeekBar) findViewById(R.id.bar_lightness);
        // Progress runs from 0 to 200; the start value is the first lamp's getLightness, whatever
        // that lamp's state is.
        lightSeekBar.setMax(200);
        lightSeekBar.setProgress(lamps.get(0).getLightness());
        lightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                Log.i("", "onProgressChanged");
                // Each progress change is sent to every selected lamp: state 0 lamps store it with
                // setLightness and get code 162, state 1 lamps store it with setLightness_d and
                // get code 167, and lamps in any other state are skipped. For example, progress
                // 150 on a state 1 lamp stores 150 in lightness_d and sends 167 with 150.
                for(int i = 0; i < lamps.size(); i++)
                {
                    Lamp lamp = lamps.get(i);
                    if (lamp.getState() == 0) {
                        lamp.setLightness(progress);
                        DataService.getInstance().send(SelfColorActivity.this, lamp.getIp(), 162, lamp.getLampId(), progress);
                    }
                    else if(lamp.getState() == 1){
                        lamp.setLightness_d(progress);
                        DataService.getInstance().send(SelfColorActivity.this, lamp.getIp(), 167, lamp.getLampId(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // If the user cancels before any pick, the returned JColor still carries R = 255.
        jColor.setR(255);
        //开启颜色选择弹窗
        showPickColorDialog();
    }

    @Override
    public void onColorSelected(int r, int g, int b)
    {
        // Each lamp gets code 161 with r, g, b and is switched to state 0, mode 0. The jColor
        // fields get the same values on every pass. With an empty list jColor keeps its old
        // values, but colorChanged is still set.
        for(int i = 0; i < lamps.size(); i++)
        {
            Lamp lamp = lamps.get(i);
            DataService.getInstance().send(SelfColorActivity.this, lamp.getIp(), 161, lamp.getLampId(), r, g, b);
            lamp.setState(0); lamp.setModeId(0);
            jColor.setLampState(0);
            jColor.setR(r);
            jColor.setG(g);
            jColor.setB(b);
        }
        colorChanged = true;
    }

    @Override
    public void onWhiteSelected(int progress) {
        for(int i = 0; i < lamps.size(); i++)
        {
            Lamp lamp = lamps.get(i);
            // The two values always sum to 255: progress 100 sends 155 and then 100. The lamp and
            // jColor switch to state 1.
            DataService.getInstance().send(SelfColorActivity.this, lamp.getIp(), 161, lamp.getLampId(), 255 - progress, progress);
            lamp.setState(1); lamp.setModeId(0);
            jColor.setLampState(1);
            jColor.setWhite(progress);
        }
        colorChanged = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item id is Menu.FIRST, which onOptionsItemSelected matches to handle Save.
        MenuItem item = menu.add(Menu.FIRST, Menu.FIRST, 1, getString(R.string.Save));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void finishWithResult(boolean isCancel)
    {
        Log.i("", "jColor.state:" + jColor.getLampState());
        Intent intent = new Intent(SelfColorActivity.this, ControlActivity.class);
        intent.putExtra("isCancel", isCancel);
        // Lightness comes from the first lamp only: lightness for state 0, lightness_d for state
        // 1, otherwise 0.
        intent.putExtra("lightness", lamps.get(0).getState() == 0 ? lamps.get(0).getLightness(): lamps.get(0).getState() == 1 ? lamps.get(0).getLightness_d(): 0);
        List<JColor> jcolorList = new ArrayList<>();
        jcolorList.add(jColor);
        intent.putParcelableArrayListExtra("jcolorList", (ArrayList<? extends Parcelable>) jcolorList);
        // RESULT_OK is used for cancel as well, so the caller has to read isCancel to tell the two
        // apart.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back on key-down ends the screen as a cancel and consumes the event. Every other key
        // goes to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            finishWithResult(true);
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case Menu.FIRST:
                if(colorChanged)
                {
                    finishWithResult(false);
                }
                else
                {
                    showPickColorDialog();
                }
                break;
            case android.R.id.home:
                finishWithResult(true);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
