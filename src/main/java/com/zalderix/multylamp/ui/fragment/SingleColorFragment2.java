/*
 * Builds the control page for LampManager.selectedLamps: a picker view from createPicker, which
 * subclasses replace, sits above a brightness bar, and the menu holds a power toggle. The first
 * selected lamp stands for all of them. It sets the bar's starting value, the icon and which way
 * the toggle goes, while every change is applied to each lamp and sent to it through DataService.
 * lamps must be set and non-empty before createPicker or the menu run, because both read
 * lamps.get(0).
 */
package com.zalderix.multylamp.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.adapter.LampStatusIcons;

import java.util.List;

/**
 * The selected lamps' brightness (0 to 200, command 162) and, in the menu, their power (163).
 */
public class SingleColorFragment2 extends Fragment {
    /**
     * Shared with subclasses; it is the same list object as LampManager.selectedLamps, not a copy.
     */
    protected List<Lamp> lamps;
    /**
     * Set only by this class's createPicker, so it stays null when a subclass supplies another
     * picker.
     */
    private ImageView logo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        lamps = LampManager.selectedLamps;
        View root = inflater.inflate(R.layout.fragment_color, container, false);
        ((FrameLayout) root.findViewById(R.id.parent)).addView(createPicker());
        SeekBar bar = root.findViewById(R.id.bar_lightness);
        bar.setMax(200);
        // The bar starts at the first lamp's lightness, even if the other selected lamps differ.
        bar.setProgress(lamps.get(0).getLightness());
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Brightness is sent once when the bar is released, not on each progress step, so
                // a drag sends one 162 command per lamp.
                for (Lamp lamp : lamps) {
                    lamp.setLightness(seekBar.getProgress());
                    DataService.getInstance().send(getActivity(), lamp.getIp(), 162, lamp.getLampId(), seekBar.getProgress());
                }
            }
        });
        return root;
    }

    /**
     * What the page shows above the brightness bar: here the lamp, lit while it is on.
     */
    protected View createPicker() {
        logo = new ImageView(getActivity());
        LampStatusIcons.updateStatusIcon(logo, lamps.get(0));
        return logo;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(0, 200, 200, "").setIcon(lamps.get(0).isOn() ? R.drawable.ic_switch_on : R.drawable.ic_switch_off)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != 200) return super.onOptionsItemSelected(item);
        // The new state is the opposite of the first lamp's, and every lamp gets that same state;
        // for example, if the first lamp is on and the second off, both turn off.
        boolean on = !lamps.get(0).isOn();
        for (Lamp lamp : lamps) {
            lamp.setOn(on);
            // The power command carries 17 for on and 18 for off.
            DataService.getInstance().send(getActivity(), lamp.getIp(), 163, lamp.getLampId(), on ? 17 : 18);
        }
        // logo is null when a subclass gave its own picker, so only the default icon is redrawn.
        if (logo != null) LampStatusIcons.updateStatusIcon(logo, lamps.get(0));
        // Rebuilding the menu runs onCreateOptionsMenu again, which picks the switch icon from the
        // new state.
        getActivity().invalidateOptionsMenu();
        return true;
    }
}
