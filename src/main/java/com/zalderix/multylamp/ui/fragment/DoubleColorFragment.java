/*
 * Controls brightness and power for the lamps in LampManager.selectedLamps. Releasing the circular
 * bar (0–200) sends command 167 with the value to each lamp, shows it as a percentage and keeps it
 * in the static savedLightness. The logo and the menu item toggle power for all of them, sending
 * 163 with 17 or 18 and, when switching on, 167 with savedLightness. While music plays, values
 * above 140 need confirmation first, and OK stops the music. A separate linear bar (0–255) sends
 * command 161 with two complementary values.
 */
package com.zalderix.multylamp.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.MyApplication;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.widget.CircularSeekBar;
import com.music.service.MusicPlayService;

import java.util.List;

public class DoubleColorFragment extends Fragment {
    private MusicPlayService musicService;
    private CircularSeekBar seekBar;
    private TextView progressText;
    private ImageView logoImage;

    /**
     * Static, so it is shared by every instance of this fragment; it starts at 50, only
     * applyBrightness changes it, and applyPower sends it instead of the bar's value.
     */
    private static int savedLightness = 50;

    /**
     * Set in onCreateView to the list LampManager.selectedLamps held then; the code here reads its
     * first element, so at least one lamp must be selected.
     */
    List<Lamp> lamps;

    private void updateLogo(Lamp lamp) {
        if (lamp.isOn()) {
            logoImage.setImageResource(R.drawable.bg_logo_on);
        } else {
            logoImage.setImageResource(R.drawable.bg_logo);
        }
    }

    /**
     * Cancel puts the bar back to savedLightness, the last value actually applied; OK stops the
     * music and then applies the bar's value.
     */
    private void confirmBrightness(final CircularSeekBar bar) {
        final NormalDialog dialog = new NormalDialog(getActivity());
        dialog.isTitleShow(false);
        dialog.content(getString(R.string.ToMuchLightnessAlert));
        dialog.setCanceledOnTouchOutside(false);
        dialog.btnNum(2);
        dialog.btnText(getString(R.string.Cancel), getString(R.string.OK));
        dialog.setOnBtnClickL(new OnBtnClickL() {

            @Override
            public void onBtnClick() {
                dialog.dismiss();
                bar.setProgress(savedLightness);
            }
        }, new OnBtnClickL() {

            @Override
            public void onBtnClick() {
                musicService.stopPlaying();
                applyBrightness(bar);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Uses the same warning text as the brightness check; Cancel only closes and leaves every lamp
     * as it was.
     */
    private void confirmPower(final boolean on) {
        final NormalDialog dialog = new NormalDialog(getActivity());
        dialog.isTitleShow(false);
        dialog.content(getString(R.string.ToMuchLightnessAlert));
        dialog.setCanceledOnTouchOutside(false);
        dialog.btnNum(2);
        dialog.btnText(getString(R.string.Cancel), getString(R.string.OK));
        dialog.setOnBtnClickL(new OnBtnClickL() {

            @Override
            public void onBtnClick() {
                dialog.dismiss();
            }
        }, new OnBtnClickL() {

            @Override
            public void onBtnClick() {
                musicService.stopPlaying();
                applyPower(on);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void applyBrightness(CircularSeekBar bar) {
        int progress;
        // The float progress is snapped to max above max - 1 and truncated otherwise: 199.6 gives
        // 200 and 150.7 gives 150. The percentage uses integer division, so 150 shows 75 and 141
        // shows 70.
        if (bar.getProgress() > bar.getMax() - 1) {
            progress = (int) bar.getMax();
        } else {
            progress = (int) bar.getProgress();
        }

        for (int i = 0; i < lamps.size(); i++) {
            Lamp lamp = lamps.get(i);
            lamp.setLightness_d(progress);
            lamp.setState(1);
            DataService.getInstance().send(getActivity(), lamp.getIp(), 167, lamp.getLampId(), progress);
        }
        progressText.setText("" + progress * 100 / 200);
        savedLightness = progress;
    }

    private void applyPower(boolean on) {
        for (int i = 0; i < lamps.size(); i++) {
            Lamp lamp = lamps.get(i);
            // Each lamp takes savedLightness, so switching on restores the last applied
            // brightness; 163 carries 17 when switching on and 18 when off, and 167 is sent only
            // when switching on.
            lamp.setLightness_d(savedLightness);
            lamp.setState(1);
            lamp.setOn(on);
            DataService.getInstance().send(getActivity(), lamp.getIp(), 163, lamp.getLampId(), lamp.isOn() ? 17 : 18);
            if (lamp.isOn()) {
                DataService.getInstance().send(getActivity(), lamp.getIp(), 167, lamp.getLampId(), lamp.getLightness_d());
            }
        }
        // The bar, percentage and logo are then refreshed from the first lamp, which now holds
        // savedLightness.
        Lamp lamp = lamps.get(0);
        seekBar.setProgress(lamp.getLightness_d());
        progressText.setText("" + lamp.getLightness_d() * 100 / 200);
        // Makes onCreateOptionsMenu run again, so the switch icon follows the new state.
        getActivity().invalidateOptionsMenu();
        updateLogo(lamps.get(0));
    }

    /**
     * The local SeekBar is a second, linear bar, separate from the circular seekBar field it
     * shadows by name.
     */
    private void initSeekBar(View root) {

        SeekBar seekBar = (SeekBar) root.findViewById(R.id.seekBar_lightness_d);
        seekBar.setMax(255);
        seekBar.setProgress(127);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i("", "onProgressChanged");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                for (int i = 0; i < lamps.size(); i++) {
                    Lamp lamp = lamps.get(i);
                    // The two values always add up to 255: a position of 200 sends 55 and 200.
                    // Each lamp is then set to mode 0 with white equal to the position.
                    DataService.getInstance().send(getActivity(), lamp.getIp(), 161,
                            lamp.getLampId(), 255 - seekBar.getProgress(), seekBar.getProgress());

                    lamp.setModeId(0);
                    lamp.setWhite(seekBar.getProgress());
                    lamp.setState(1);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The icon follows the first selected lamp; id 200 is the case onOptionsItemSelected
        // handles.
        Lamp lamp = LampManager.selectedLamps.get(0);
        MenuItem menuItem = menu.add(0, 200, 200, "")
                .setIcon(lamp.isOn() ? R.drawable.ic_switch_on : R.drawable.ic_switch_off);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        musicService = ((MyApplication) getActivity().getApplication()).getPlayService();
        lamps = LampManager.selectedLamps;
        Lamp lamp = lamps.get(0);

        setHasOptionsMenu(true);
        View root = inflater.inflate(R.layout.fragment_doublecolor, container, false);
        seekBar = (CircularSeekBar) root.findViewById(R.id.doubleColorView);
        progressText = (TextView) root.findViewById(R.id.progressText);
        logoImage = (ImageView) root.findViewById(R.id.imageView6);

        updateLogo(lamp);

        logoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Lamp> lamps = LampManager.selectedLamps;
                // The new state is the inverse of the first lamp's and is applied to all: if it is
                // off, every lamp is switched on, even those already on.
                boolean on = !lamps.get(0).isOn();

                // Confirmation is asked only when switching on with music playing and the
                // brightness that switching on sends (savedLightness) above 140. Switching off
                // never asks.
                if (musicService.isPlaying()
                        && on
                        && savedLightness > 140) {
                    confirmPower(on);
                } else {
                    applyPower(on);
                }
            }
        });

        seekBar.setMax(200);

        seekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
                // The 140 threshold is on the 0–200 scale, shown as 70%; values at or below it are
                // applied at once.
                if (musicService.isPlaying()
                        && seekBar.getProgress() > 140) {
                    confirmBrightness(seekBar);
                } else {
                    applyBrightness(seekBar);
                }

            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(CircularSeekBar seekBar, float progress, boolean fromUser) {
            }
        });
        // The bar starts from the first lamp's lightness: 100 shows 50.
        seekBar.setProgress(lamp.getLightness_d());
        progressText.setText("" + lamp.getLightness_d() * 100 / 200);


        initSeekBar(root);

        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case 200:
                List<Lamp> lamps = LampManager.selectedLamps;
                boolean on = !lamps.get(0).isOn();

                // On the confirm path the break leaves result true; after a direct toggle the
                // switch falls into default, so super's result is returned.
                if (musicService.isPlaying() && on && savedLightness > 140) {
                    confirmPower(on);
                    break;
                }
                applyPower(on);
                // falls through to the default handling

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Refreshes the bar and percentage from the first lamp each time the page becomes visible;
        // before its view exists, onCreateView shows them.
        if (isVisibleToUser && seekBar != null) {
            Lamp lamp = lamps.get(0);
            seekBar.setProgress(lamp.getLightness_d());
            progressText.setText("" + lamp.getLightness_d() * 100 / 200);
        }
    }

}
