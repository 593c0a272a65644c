/*
 * Replaces the parent's lamp picture with a SelfView over the seek_rgb picture. Each colour it
 * reports is sent to every selected lamp as command 161 with r, g and b, and is copied into the
 * lamps' fields.
 */
package com.zalderix.multylamp.ui.fragment;

import android.graphics.BitmapFactory;
import android.view.View;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.widget.SelfView;

/**
 * Brightness and power as SingleColorFragment2, and a colour picked from the colour picture
 * (command 161 r g b).
 */
public class RGBColorFragment extends SingleColorFragment2 implements SelfView.OnGetColorListener {
    @Override
    protected View createPicker() {
        SelfView picker = new SelfView(getActivity(), BitmapFactory.decodeResource(getResources(), R.drawable.seek_rgb), false);
        picker.setOngetColorListener(this);
        return picker;
    }

    @Override
    public void onColorSelected(int r, int g, int b) {
        for (Lamp lamp : lamps) {
            DataService.getInstance().send(getActivity(), lamp.getIp(), 161, lamp.getLampId(), r, g, b);
            // Each lamp is stored with state 0, mode 0 and the colour just sent, so the in-memory
            // lamp matches the command.
            lamp.setState(0);
            lamp.setModeId(0);
            lamp.setR(r);
            lamp.setG(g);
            lamp.setB(b);
        }
    }
}
