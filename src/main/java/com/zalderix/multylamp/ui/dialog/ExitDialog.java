/*
 * Shows the choice between quitting and going to the background, with a checkbox whose state is
 * read and saved under "closeAllLamps". Quitting sends a command to every lamp in
 * LampManager.lamps when the box is checked, saves the box, and after one second stops the
 * services, dismisses and finishes the activity. Going to the background notifies AppStateUtil,
 * moves the task back, notifies LampManager and dismisses. stopAllServices is static and stops the
 * service for the current protocol plus SaveDataService.
 */
package com.zalderix.multylamp.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.util.SettingsStore;
import com.zalderix.multylamp.util.AppStateUtil;
import com.zalderix.multylamp.core.ConfigEntity;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.BluetoothLEService;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.service.SaveDataService;
import com.zalderix.multylamp.service.WifiService;

/**
 * 退出程序时，显示的弹出框
 */
public class ExitDialog extends Dialog {

    private Button exitButton;
    private Button backgroundButton;
    private CheckBox closeAllCheckBox;
    /**
     * The same key restores the checkbox in the constructor and stores it in saveAndCloseLamps.
     */
    private final String closeAllKey = "closeAllLamps";

    /**
     * Both button handlers cast this context to Activity, so it must be one.
     */
    public ExitDialog(final Context context) {
        super(context);
        setContentView(R.layout.dialog_exit);

        exitButton = (Button) findViewById(R.id.exit);
        backgroundButton = (Button) findViewById(R.id.background);
        closeAllCheckBox = (CheckBox) findViewById(R.id.checkbox);
        closeAllCheckBox.setChecked(SettingsStore.getBoolean(context, closeAllKey));

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndCloseLamps(context);

                // The shutdown is delayed 1000 ms, so the lamp commands issued just above go out a
                // second before the services and the activity are stopped.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopAllServices(context);
                        dismiss();
                        ((Activity) context).finish();
                    }
                }, 1000);
            }
        });

        backgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AppStateUtil is told before the task moves back and LampManager after, and the
                // dialog is dismissed last.
                AppStateUtil.onEnterBackground(context);
                ((Activity) context).moveTaskToBack(true);
                LampManager.onEnterBackground(context);
                dismiss();
            }
        });
    }

    public static void stopAllServices(Context context) {
        LampManager.onExit(context);

        // Only one protocol service is stopped, picked by AppConfig.protocol; with any other
        // protocol neither is, while SaveDataService and AppStateUtil.onExit always run.
        if (AppConfig.protocol == ConfigEntity.Protocol.Bluetooth) {
            context.stopService(new Intent(context, BluetoothLEService.class));
        } else if (AppConfig.protocol == ConfigEntity.Protocol.WIFI) {
            context.stopService(new Intent(context, WifiService.class));
        }
        context.stopService(new Intent(context, SaveDataService.class));

        AppStateUtil.onExit(context);
    }

    /**
     * Sends the same command to every lamp in LampManager.lamps, but only when the box is
     * checked. The checkbox state is saved either way.
     */
    private void saveAndCloseLamps(Context context) {
        if (closeAllCheckBox.isChecked()) {
            // Walks every lamp in LampManager.lamps, not just the selected ones; an empty list
            // sends nothing.
            for (int i = 0; i < LampManager.lamps.size(); i++) {
                Lamp lamp = LampManager.lamps.get(i);
                DataService.getInstance().send(context, lamp.getIp(), 163, lamp.getLampId(), 18);
            }
        }
        SettingsStore.save(context, closeAllKey, closeAllCheckBox.isChecked());
    }
}
