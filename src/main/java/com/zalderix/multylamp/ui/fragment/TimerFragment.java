/*
 * Lets the user set clock-time schedules and a delay-off countdown for every lamp selected in
 * LampManager, plus a power toggle in the action bar. Four switches each hold an "HH:mm" time per
 * lamp and send a set command with a time payload when on, or a clear command when off. The
 * delay-off switch adds three minutes per press. Every change loops over all selected lamps and
 * goes out through DataService, with payloads from buildTimePayload whose layout depends on each
 * lamp's product type. onCreateView must run first: it binds the switches, fills them from the
 * first lamp before attaching listeners, and creates the Timer that setUserVisibleHint uses to
 * refresh the countdown each second while the page is visible.
 */
package com.zalderix.multylamp.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.util.DialogFactory;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.evdanor.switchbutton.SwitchButton;

/**
 * Define and set timer.
 */
public class TimerFragment extends Fragment {
    /**
     * The five switches are bound by ViewUtils.inject in onCreateView and stay null before it;
     * each shows its time or countdown as right-hand text.
     */
    @ViewInject(R.id.switch_main_1)
    private SwitchButton timerOnSwitch;
    @ViewInject(R.id.switch_main_2)
    private SwitchButton timerOffSwitch;
    @ViewInject(R.id.switch_main_3)
    private SwitchButton alarmSwitch;
    @ViewInject(R.id.switch_main_4)
    private SwitchButton delayOffSwitch;
    @ViewInject(R.id.switch_main_5)
    private SwitchButton natureWakeSwitch;
    /**
     * Holds the last setUserVisibleHint value; the delay-off listener ignores every change while
     * it is false.
     */
    private boolean visibleToUser;
    /**
     * Created once in onCreateView; setUserVisibleHint schedules timerTask on it when the page
     * shows and cancels the task when it hides.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * First selected lamp, read in onCreateView; its values fill the switches and drive the
     * delay-off countdown for the whole selection.
     */
    private Lamp currentLamp;
    /**
     * The LampManager.selectedLamps list itself, assigned rather than copied, and every command
     * loop runs over it.
     */
    private List<Lamp> lamps;
    /**
     * Set when the delay-off switch is unchecked programmatically, so its listener skips that change.
     */
    private boolean delayOffHandled;
    /**
     * Length of each array buildTimePayload returns; every send call reads indexes 0 to 2.
     */
    final int payloadSize = 3;

    /**
     * If the switch reads unchecked, checking it hands the work to the checked-change listener
     * from onCreateView, which calls applyDelayOff when visible; if it reads checked, three more
     * minutes are added directly.
     */
    @OnClick(R.id.switch_main_4)
    public void OnDelayOFFClick(View view){
        Log.i("", "OnDelayOFFClick");
        if (!delayOffSwitch.isChecked()) {
            delayOffSwitch.setChecked(true);
        } else {
            applyDelayOff();
        }
    }

    /**
     * Adds 180000 ms (three minutes) to the later of now and currentLamp's delay-off time.
     * Example: with no delay running, every lamp is set to now + 3 min and the label shows "3m ";
     * with 2 min left, they are set to now + 5 min and it shows "5m ".
     */
    private void applyDelayOff() {
        long now = System.currentTimeMillis();
        long delayOnFireTime = now;
        if (currentLamp.getDelayOFFTime() > now) {
            delayOnFireTime = currentLamp.getDelayOFFTime();
        }
        // Every lamp receives the same time, derived from currentLamp only, so lamps that had
        // different delays end up aligned before command 183 is sent.
        for (int i = 0; i < lamps.size(); i++) {
            lamps.get(i).setDelayOFFTime(delayOnFireTime + 180000);
            // Each lamp gets the payload of its own product type.
            int[] payloadData = getDelayOffPayload(lamps.get(i));
            DataService.getInstance().send(getActivity(),lamps.get(i).getIp(),183, lamps.get(i).getLampId(), payloadData[0], payloadData[1], payloadData[2]);
        }
        // currentLamp is the first entry of lamps, so the loop already gave it the new time; that
        // time is at least now + 180000, so the label never shows less than 3m.
        delayOnFireTime = currentLamp.getDelayOFFTime();
        int durationMM = (int) ((delayOnFireTime - now) / 1000 / 60);
        delayOffSwitch.setRightText(durationMM + "m ");
    }

    /**
     * Turns the lamp's absolute delay-off epoch time into local hour, minute and second using the
     * default time zone, then encodes it like any other clock time.
     */
    private int[] getDelayOffPayload(Lamp lamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lamp.getDelayOFFTime());
        return buildTimePayload(lamp, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));

    }

    /**
     * Product type 1 gets the clock time as given; every other type gets the seconds from now
     * until the next occurrence of that time, split into three bytes, most significant first.
     */
    private int[] buildTimePayload(Lamp lamp, int hour, int min, int sec) {
        int[] payloadData = new int[payloadSize];
        if (lamp.getProductType() == 1) {
            payloadData[0] = hour;
            payloadData[1] = min;
            payloadData[2] = sec;
        } else {
            // Both calendars start at the current moment; only the hour, minute and second of the
            // second one are changed, so the difference is the offset to that time today.
            Calendar setTime = Calendar.getInstance();
            Calendar time = Calendar.getInstance();

            time.set(Calendar.HOUR_OF_DAY, hour);
            time.set(Calendar.MINUTE, min);
            time.set(Calendar.SECOND, sec);

            long during = time.getTimeInMillis() - setTime.getTimeInMillis();
            // A time already past today moves to tomorrow. Example: picking 09:30 at 09:30:20
            // gives -20 s, which becomes 86380 s.
            if (during < 0) {
                during += 24 * 60 * 60 * 1000;
            }
            during = during / 1000;

            Log.i("", "time:" + during);
            // Example: 1800 s (09:30 to 10:00) gives [0, 7, 8], since 7*256 + 8 = 1800; the
            // largest value, 86400 s, gives [1, 81, 128].
            payloadData[0] = (int) (during / 65536);
            payloadData[1] = (int) (during % 65536) / 256;
            payloadData[2] = (int) (during % 256);
        }
        return payloadData;
    }

    /**
     * Runs once from onCreateView and then each second from the timer task while the page is
     * visible. Example: 125000 ms left shows "2m5s", where minutes and seconds are both truncated.
     */
    private void updateDelayOffDisplay() {
        if (currentLamp.getDelayOFFTime() > System.currentTimeMillis()) {
            Log.i("", "lamp.getDelayOFFTime()>System.currentTimeMillis()");
            int remainTimeM = (int) ((currentLamp.getDelayOFFTime() - System.currentTimeMillis()) / 1000 / 60);
            int remainTimeS = (int) ((currentLamp.getDelayOFFTime() - System.currentTimeMillis()) / 1000 % 60);
            delayOffSwitch.setRightText(remainTimeM + "m" + remainTimeS + "s");
            // If this checks the switch, its listener reaches the first lamp, finds its delay
            // still in the future and returns, so nothing is resent.
            delayOffSwitch.setChecked(true);
        } else if (delayOffSwitch.isChecked()) {
            Log.i("", "lamp.getDelayOFFTime()<System.currentTimeMillis()+delayOFF.isChecked-" + delayOffSwitch.isChecked());
            // The delay ran out on its own; the flag keeps the listener from zeroing every lamp's
            // time and sending 184 for this uncheck.
            delayOffHandled=true;
            delayOffSwitch.setChecked(false);
            Log.i("", "delayOFF.isChecked:" + delayOffSwitch.isChecked());
        }
    }

    /**
     * Opens a time picker; on a chosen time, every lamp stores it, sends 211 with its payload and
     * turns the alarm on.
     */
    @OnClick(R.id.switch_main_3)
    public void OnAlarmClick(View view) {
        Activity activity = getActivity();

        Dialog dialog = DialogFactory.createDialog(activity, R.style.DateDialogTheme, "Select Your Time", new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {

                for (int i = 0; i < lamps.size(); i++) {
                    Lamp lamp = lamps.get(i);
                    lamp.setAlarmOn(true);
                    // If the switch was off, checking it runs its listener first, which sends 211
                    // with each lamp's previously stored time; the new time is sent right after.
                    alarmSwitch.setChecked(true);
                    String hourText;
                    String minuteText;
                    // Values below 10 get a leading zero, so 7 and 5 become "07:05", the same text
                    // the listeners later split and parse.
                    if (hourOfDay > 9) {
                        hourText = "" + hourOfDay;
                    } else {
                        hourText = "0" + hourOfDay;
                    }
                    if (minute > 9) {
                        minuteText = "" + minute;
                    } else {
                        minuteText = "0" + minute;
                    }
                    alarmSwitch.setRightText(hourText + ":" + minuteText);
                    lamp.setAlarmTime(hourText + ":" + minuteText);
                    int[] payloadData = buildTimePayload(lamp, hourOfDay, minute, 0); // hours:mins:sec
                    DataService.getInstance().send(getActivity(), lamp.getIp(), 211, lamp.getLampId(), payloadData[0], payloadData[1], payloadData[2]);
                }
            }
        }, null);

        // Cancelling flips the switch's current state; the flip goes through the listener from
        // onCreateView, so lamps receive the set or clear command that matches the new state.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                alarmSwitch.setChecked(!alarmSwitch.isChecked());
            }
        });
        dialog.show();
    }

    /**
     * Works like OnAlarmClick, but stores the nature-wake time and sends 185 with the payload.
     */
    @OnClick(R.id.switch_main_5)
    public void OnNatureWakeClick(View view) {
        Activity activity = getActivity();

        Dialog dialog = DialogFactory.createDialog(activity, R.style.DateDialogTheme, "Select Your Time", new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {

                for (int i = 0; i < lamps.size(); i++) {
                    Lamp lamp = lamps.get(i);
                    lamp.setNatureWakeOn(true);
                    natureWakeSwitch.setChecked(true);
                    String hourText;
                    String minuteText;
                    if (hourOfDay > 9) {
                        hourText = "" + hourOfDay;
                    } else {
                        hourText = "0" + hourOfDay;
                    }
                    if (minute > 9) {
                        minuteText = "" + minute;
                    } else {
                        minuteText = "0" + minute;
                    }
                    natureWakeSwitch.setRightText(hourText + ":" + minuteText);
                    // Stored padded ("07:05"), as the label shows it.
                    lamp.setNatureWakeTime(hourText + ":" + minuteText);
                    int[] payloadData = buildTimePayload(lamp, hourOfDay, minute, 0); // hours:mins:sec
                    DataService.getInstance().send(getActivity(), lamp.getIp(), 185, lamp.getLampId(), payloadData[0], payloadData[1], payloadData[2]);
                }
            }
        }, null);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                natureWakeSwitch.setChecked(!natureWakeSwitch.isChecked());
            }
        });
        dialog.show();

    }

    /**
     * Works like OnAlarmClick, but stores the off time and sends 179; the enable flag set here is
     * the one the off-timer switch reads in onCreateView.
     */
    @OnClick(R.id.switch_main_2)
    public void OnTimerOFFClick(View view) {
        Activity activity = getActivity();

        Dialog dialog = DialogFactory.createDialog(activity, R.style.DateDialogTheme, "Select Your Time", new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {

                for (int i = 0; i < lamps.size(); i++) {
                    Lamp lamp = lamps.get(i);
                    lamp.setTimerOnOFFOn(true);
                    timerOffSwitch.setChecked(true);
                    String hourText;
                    String minuteText;
                    if (hourOfDay > 9) {
                        hourText = "" + hourOfDay;
                    } else {
                        hourText = "0" + hourOfDay;
                    }
                    if (minute > 9) {
                        minuteText = "" + minute;
                    } else {
                        minuteText = "0" + minute;
                    }
                    timerOffSwitch.setRightText(hourText + ":" + minuteText);
                    lamp.setTimerOFFTime(hourText + ":" + minuteText);
                    int[] payloadData = buildTimePayload(lamp, hourOfDay, minute, 0); // hours:mins:sec
                    DataService.getInstance().send(getActivity(), lamp.getIp(), 179, lamp.getLampId(), payloadData[0], payloadData[1], payloadData[2]);
                }
            }
        }, null);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                timerOffSwitch.setChecked(!timerOffSwitch.isChecked());
            }
        });
        dialog.show();
    }

    /**
     * Works like OnAlarmClick, but stores the on time and sends 177 with the payload.
     */
    @OnClick(R.id.switch_main_1)
    public void OnTimerOnClick(View view) {
        Activity activity = getActivity();

        Dialog dialog = DialogFactory.createDialog(activity, R.style.DateDialogTheme, "Select Your Time", new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {

                for (int i = 0; i < lamps.size(); i++) {
                    Lamp lamp = lamps.get(i);
                    lamp.setTimerOnONOn(true);
                    timerOnSwitch.setChecked(true);
                    String hourText;
                    String minuteText;
                    if (hourOfDay > 9) {
                        hourText = "" + hourOfDay;
                    } else {
                        hourText = "0" + hourOfDay;
                    }
                    if (minute > 9) {
                        minuteText = "" + minute;
                    } else {
                        minuteText = "0" + minute;
                    }
                    timerOnSwitch.setRightText(hourText + ":" + minuteText);
                    lamp.setTimerONTime(hourText + ":" + minuteText);
                    int[] payloadData = buildTimePayload(lamp, hourOfDay, minute, 0); // hours:mins:sec
                    DataService.getInstance().send(getActivity(), lamp.getIp(), 177, lamp.getLampId(), payloadData[0], payloadData[1], payloadData[2]);
                }
            }
        }, null);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                timerOnSwitch.setChecked(!timerOnSwitch.isChecked());
            }
        });
        dialog.show();
    }

    /**
     * Adds item 200, whose icon shows the first selected lamp's power state; onOptionsItemSelected
     * rebuilds the menu after toggling, so the icon follows the new state.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Lamp lamp = LampManager.selectedLamps.get(0);

        menu.add(0, 200, 200, "").setIcon(lamp.isOn() ? R.drawable.ic_switch_on : R.drawable.ic_switch_off)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Builds the page for the current selection; the timer task, the delay-off helpers and every
     * listener depend on the fields set here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_timer, container, false);

        // Binds the @ViewInject switch fields and the @OnClick handlers; every switch access below
        // needs this first.
        ViewUtils.inject(this, view);

        // One Timer for the fragment, however often the pager makes its view again.
        if (timer == null) timer = new Timer();
        lamps = LampManager.selectedLamps;
        currentLamp = LampManager.selectedLamps.get(0);
        // A missing time is stored as "00:00" on the lamp without touching the label, so the
        // switch listeners always find a parsable value on currentLamp.
        if (currentLamp.getTimerONTime() != null) {
            timerOnSwitch.setRightText(currentLamp.getTimerONTime());
        } else {
            currentLamp.setTimerONTime("00:00");
        }

        if (currentLamp.getTimerOFFTime() != null) {
            timerOffSwitch.setRightText(currentLamp.getTimerOFFTime());
        } else {
            currentLamp.setTimerOFFTime("00:00");
        }


        if (currentLamp.getAlarmTime() != null) {
            alarmSwitch.setRightText(currentLamp.getAlarmTime());
        } else {
            currentLamp.setAlarmTime("00:00");
        }


        if (currentLamp.getNatureWakeTime() != null) {
            natureWakeSwitch.setRightText(currentLamp.getNatureWakeTime());
        } else {
            currentLamp.setNatureWakeTime("00:00");
        }

        // Switch states are restored before any listener is attached, so filling the page sends no
        // commands to the lamps.
        timerOnSwitch.setChecked(currentLamp.isTimerOnONOn());
        timerOffSwitch.setChecked(currentLamp.isTimerOnOFFOn());
        alarmSwitch.setChecked(currentLamp.isAlarmOn());
        natureWakeSwitch.setChecked(currentLamp.isNatureWakeOn());
        updateDelayOffDisplay();
        // Applies the on-timer flag to every lamp. Off sends 178 without a payload; on resends 177
        // with each lamp's stored time.
        timerOnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                for (int i = 0; i < lamps.size(); i++) {
                    Lamp lamp = lamps.get(i);
                    lamp.setTimerOnONOn(isChecked);
                    timerOnSwitch.setChecked(isChecked);
                    int[] payloadData;
                    if (!isChecked) {
                        DataService.getInstance().send(getActivity(), lamp.getIp(), 178, lamp.getLampId());
                    } else {
                        // A lamp with no stored time is passed over; the later lamps still get 177.
                        if (lamp.getTimerONTime() == null || lamp.getTimerONTime().equals("")) {
                            continue;
                        }
                        // The stored time must be "H:M" digits; "07:05" splits into 7 and 5, and
                        // the default "00:00" gives midnight.
                        int hours = Integer.parseInt(lamp.getTimerONTime().split(":")[0]);
                        int mins = Integer.parseInt(lamp.getTimerONTime().split(":")[1]);
                        payloadData = buildTimePayload(lamp, hours, mins, 0); // hours:mins:sec
                        DataService.getInstance().send(getActivity(), lamp.getIp(), 177, lamp.getLampId(), payloadData[0], payloadData[1], payloadData[2]);
                    }
                }
            }
        });
        // Same pattern as the on-timer switch, with 180 to clear and 179 to set, reading each
        // lamp's off time.
        timerOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                for (int i = 0; i < lamps.size(); i++) {
                    Lamp lamp = lamps.get(i);
                    lamp.setTimerOnOFFOn(isChecked);
                    timerOffSwitch.setChecked(isChecked);
                    int[] payloadData;
                    if (!isChecked) {
                        DataService.getInstance().send(getActivity(), lamp.getIp(), 180, lamp.getLampId());
                    } else {
                        if (lamp.getTimerOFFTime() == null || lamp.getTimerOFFTime().equals("")) {
                            continue;
                        }
                        int hours = Integer.parseInt(lamp.getTimerOFFTime().split(":")[0]);
                        int mins = Integer.parseInt(lamp.getTimerOFFTime().split(":")[1]);
                        payloadData = buildTimePayload(lamp, hours, mins, 0); // hours:mins:sec
                        DataService.getInstance().send(getActivity(), lamp.getIp(), 179, lamp.getLampId(), payloadData[0], payloadData[1], payloadData[2]);
                    }
                }
            }
        });
        // Same pattern with 212 to clear and 211 to set, reading each lamp's alarm time.
        alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                for (int i = 0; i < lamps.size(); i++) {
                    Lamp lamp = lamps.get(i);
                    lamp.setAlarmOn(isChecked);
                    alarmSwitch.setChecked(isChecked);
                    int[] payloadData;
                    if (!isChecked) {
                        DataService.getInstance().send(getActivity(), lamp.getIp(), 212, lamp.getLampId());
                    } else {
                        if (lamp.getAlarmTime() == null || lamp.getAlarmTime().equals("")) {
                            continue;
                        }
                        int hours = Integer.parseInt(lamp.getAlarmTime().split(":")[0]);
                        int mins = Integer.parseInt(lamp.getAlarmTime().split(":")[1]);
                        payloadData = buildTimePayload(lamp, hours, mins, 0); // hours:mins:sec
                        DataService.getInstance().send(getActivity(), lamp.getIp(), 211, lamp.getLampId(), payloadData[0], payloadData[1], payloadData[2]);
                    }
                }
            }
        });
        // Same pattern with 186 to clear and 185 to set, reading each lamp's nature-wake time.
        natureWakeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                for (int i = 0; i < lamps.size(); i++) {
                    Lamp lamp = lamps.get(i);
                    lamp.setNatureWakeOn(isChecked);
                    natureWakeSwitch.setChecked(isChecked);
                    int[] payloadData;
                    if (!isChecked) {
                        DataService.getInstance().send(getActivity(), lamp.getIp(), 186, lamp.getLampId());
                    } else {
                        if (lamp.getNatureWakeTime() == null || lamp.getNatureWakeTime().equals("")) {
                            continue;
                        }
                        int hours = Integer.parseInt(lamp.getNatureWakeTime().split(":")[0]);
                        int mins = Integer.parseInt(lamp.getNatureWakeTime().split(":")[1]);
                        payloadData = buildTimePayload(lamp, hours, mins, 0); // hours:mins:sec
                        DataService.getInstance().send(getActivity(), lamp.getIp(), 185, lamp.getLampId(), payloadData[0], payloadData[1], payloadData[2]);
                    }
                }
            }
        });
        // Skips one change flagged by updateDelayOffDisplay and any change while hidden. Off
        // clears every lamp's delay and sends 184; on starts a new three-minute delay unless one
        // is running.
        delayOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                Log.i("", "delayOFF onCheckedChanged:" + isChecked);
                if(delayOffHandled){
                    delayOffHandled=false;
                    return;
                }
                if (!visibleToUser)
                    return;
                for (int i = 0; i < lamps.size(); i++) {
                    Lamp lamp = lamps.get(i);
                    if (!isChecked) {
                        lamp.setDelayOFFTime(0);
                        delayOffSwitch.setRightText("00 M ");
                        DataService.getInstance().send(getActivity(), lamp.getIp(), 184, lamp.getLampId());
                    } else if (lamp.getDelayOFFTime() > System.currentTimeMillis()) {
                        // The return ends the whole loop, so any lamp at or after the first lamp
                        // with a running delay is left unchanged.
                        return;
                    } else {
                        // applyDelayOff already updates every lamp, so on the next pass the lamp
                        // has a future time and the loop returns; the delay is applied once.
                        applyDelayOff();
                    }
                }
            }
        });

        return view;
    }

    /**
     * Item 200 toggles power for the whole selection, then the call still passes through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Lamp lamp = LampManager.selectedLamps.get(0);

        switch (item.getItemId()) {
            case 200:
                // The new state is the inverse of the first lamp's, and every lamp receives it.
                // Example: first lamp off, second on, so both turn on and each gets 163 with 17
                // (18 when turning off).
                boolean on = !lamp.isOn();
                for (int i = 0; i < lamps.size(); i++) {
                    Lamp selected = lamps.get(i);
                    selected.setOn(on);
                    DataService.getInstance().send(getActivity(), selected.getIp(), 163, selected.getLampId(), selected.isOn() ? 17 : 18);
                }

                // Rebuilds the menu so onCreateOptionsMenu picks the icon for the new power state.
                getActivity().invalidateOptionsMenu();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Records visibility for the delay-off listener and starts or stops the once-a-second
     * countdown refresh.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.visibleToUser = isVisibleToUser;
        if (isVisibleToUser) {
            // The Timer exists only after onCreateView, so a hint that arrives earlier schedules
            // nothing.
            if (timer != null) {
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // getActivity() returns null once the fragment is detached, and the task then
                        // cancels itself. An uncaught exception would end the java.util.Timer
                        // thread for good, and later schedule calls would then throw.
                        try {
                            // View updates must run on the main thread, so the timer thread only
                            // posts updateDelayOffDisplay to it.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateDelayOffDisplay();
                                }
                            });
                        } catch (Exception e) {
                            cancel();
                        }
                    }
                };
                // Runs at once, then every 1000 ms; each visible hint creates and schedules a new
                // task.
                timer.schedule(timerTask, 0, 1000);
            }
        } else {
            if (timer != null && timerTask != null) {
                // Only the task is cancelled; the Timer stays alive so a later visible hint can
                // schedule a new task on it.
                timerTask.cancel();

            }
        }

    }
}
