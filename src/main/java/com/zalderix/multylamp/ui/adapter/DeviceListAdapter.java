/*
 * Keeps the controllers reported during discovery in a list, skipping any whose address is already
 * listed, and shows each as its address and ip. Tapping a row marks keepServices and opens the
 * next screen for that one device.
 */
package com.zalderix.multylamp.ui.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.entity.DeviceInfo;
import com.zalderix.multylamp.ui.activity.SplashActivity2;

import java.util.ArrayList;
import java.util.List;

/**
 * The lamp controllers found, one row per address. A tapped row goes on to SplashActivity2 with
 * its address and ip, and keeps the services running.
 */
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.Holder> {
    /**
     * Set by a row tap and never cleared in this class; it is read elsewhere.
     */
    public boolean keepServices;
    private final List<DeviceInfo> devices = new ArrayList<DeviceInfo>();

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.tv_devName);
        }
    }

    public void addDevice(DeviceInfo device) {
        for (DeviceInfo known : devices) {
            // The first sighting wins: a later report of the same address with a new ip is
            // ignored.
            if (known.getAddress().equals(device.getAddress())) return;
        }
        devices.add(device);
        // Redraws the whole list rather than only the inserted row.
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final DeviceInfo device = devices.get(position);
        holder.name.setText(device.getAddress() + "  " + device.getIp());
        // The listener is set on every bind, so a recycled row opens the device it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keepServices = true;
                Intent intent = new Intent(v.getContext(), SplashActivity2.class);
                // Passed as an array because SplashActivity2 also takes several addresses, as
                // BLEDeviceListActivity sends them.
                intent.putExtra("address", new String[]{device.getAddress()});
                intent.putExtra("ip", device.getIp());
                v.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }
}
