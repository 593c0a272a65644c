/*
 * Builds the settings screen as a column of SettingItemView rows, each wired to open an activity
 * or show a dialog. onCreateView inflates the layout, initView looks up the rows, and
 * bindClickListeners attaches their handlers; that order matters because the handlers are set on
 * the fields initView fills. The data-reset dialog is the only path here that changes stored
 * state: on confirmation it clears SettingsStore, stops services and finishes the host activity.
 */
package com.zalderix.multylamp.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.ui.activity.AboutActivity;
import com.zalderix.multylamp.ui.activity.CommonProblemsActivity;
import com.zalderix.multylamp.ui.activity.DeviceManageActivity;
import com.zalderix.multylamp.ui.activity.FeedbackActivity;
import com.zalderix.multylamp.ui.activity.HelpActivity;
import com.zalderix.multylamp.ui.activity.NightModeActivity;
import com.zalderix.multylamp.ui.dialog.AlertDialog;
import com.zalderix.multylamp.ui.dialog.ExitDialog;
import com.zalderix.multylamp.ui.widget.SettingItemView;
import com.zalderix.multylamp.util.SettingsStore;

public class SettingFragment extends Fragment {
    private SettingItemView deviceManageItem;
    private SettingItemView updateHardwareItem;
    private SettingItemView dataResetItem;
    private SettingItemView nightModeItem;
    private SettingItemView helpItem;
    private SettingItemView commonProblemsItem;
    private SettingItemView feedbackItem;
    private SettingItemView aboutItem;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        initView(view);
        bindClickListeners();
        return view;
    }

    /**
     * Each lookup assumes the id exists in fragment_setting; a missing id leaves the field null
     * and bindClickListeners then fails on it.
     */
    private void initView(View view) {
        deviceManageItem = (SettingItemView) view.findViewById(R.id.deviceManage);
        updateHardwareItem = (SettingItemView) view.findViewById(R.id.updateHardware);
        dataResetItem = (SettingItemView) view.findViewById(R.id.dataReset);
        nightModeItem = (SettingItemView) view.findViewById(R.id.nightMode);
        helpItem = (SettingItemView) view.findViewById(R.id.help1);
        commonProblemsItem = (SettingItemView) view.findViewById(R.id.commonProblems);
        feedbackItem = (SettingItemView) view.findViewById(R.id.feedback);
        aboutItem = (SettingItemView) view.findViewById(R.id.about);
    }

    //设置对不同条目的点击事件监听器
    private void bindClickListeners() {
        deviceManageItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DeviceManageActivity.class);
                startActivity(intent);
                // The static instance is set right after startActivity. The new activity's
                // onCreate runs only after this handler returns, so the value is already there by
                // then.
                DeviceManageActivity.instance = getActivity();
            }
        });

        updateHardwareItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHardwareUpdateDialog();
            }
        });

        dataResetItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDataResetDialog();
            }
        });

        nightModeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NightModeActivity.class);
                startActivity(intent);
            }
        });

        helpItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                startActivity(intent);
            }
        });

        commonProblemsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CommonProblemsActivity.class);
                startActivity(intent);
            }
        });

        feedbackItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                startActivity(intent);
            }
        });

        aboutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                startActivity(intent);
            }
        });
    }

    //弹出硬件更新对话框
    private void showHardwareUpdateDialog() {
        // Shows a fixed "hardware is newest" message; nothing is checked or downloaded, and the
        // text, title and icon are set after show().
        AlertDialog alertDialog = new AlertDialog(getActivity());
        alertDialog.show();
        alertDialog.setContentText(getString(R.string.HardwareIsNewest));
        alertDialog.setTitleText(getString(R.string.HardwareUpdate));
        alertDialog.setTitleImage(R.drawable.ic_update);
        alertDialog.setButtonMode(1);
    }

    //弹出数据重置提醒对话框
    private void showDataResetDialog() {
        // The warning text joins two string resources with nothing between them, and the reset
        // runs only from the OK listener.
        AlertDialog alertDialog = new AlertDialog(getActivity());
        alertDialog.show();
        alertDialog.setContentText(getString(R.string.dataAlert1) + getString(R.string.dataAlert2));
        alertDialog.setTitleText(getString(R.string.KindlyReminder));
        alertDialog.setTitleImage(R.drawable.ic_clear);
        alertDialog.setOkListener(new AlertDialog.OnOkListener() {
            @Override
            public void onOk() {
                // Clears the settings through the application context, then stops services and
                // finishes the hosting activity, so the user leaves the app screen after a reset.
                SettingsStore.clear(getActivity().getApplicationContext());
                ExitDialog.stopAllServices(getActivity());
                getActivity().finish();
            }
        });
    }
}
