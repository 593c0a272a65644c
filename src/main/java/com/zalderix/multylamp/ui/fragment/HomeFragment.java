/*
 * Builds the home page, with RoomFragment added as a child that reports room changes and lamp
 * power changes back here. Each report rebuilds the expandable list from LampManager's groups for
 * the current room: groups are parent rows, and their lamps are children showing a name and On/Off
 * text. Tapping either kind of row copies the tapped lamps into LampManager.selectedLamps before
 * ControlActivity starts, so the control screen reads that static list. The groups field must stay
 * in step with the adapter, because click positions index into it.
 */
package com.zalderix.multylamp.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.OuterGroup;
import com.zalderix.multylamp.ui.activity.ControlActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The home page: the rooms on top (RoomFragment), and below the chosen room's groups with their
 * lamps. A tapped group or lamp opens ControlActivity for its lamps.
 */
public class HomeFragment extends Fragment implements RoomFragment.OnRoomChangedListener, RoomFragment.OnLampStateListener {
    private ExpandableListView listView;
    private List<OuterGroup> groups = new ArrayList<OuterGroup>();
    /**
     * Last room reported by RoomFragment; it is 0 until the first report, and onResume and
     * lamp-state changes reload this room.
     */
    private int roomId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        RoomFragment roomFragment = RoomFragment.getInstance();
        roomFragment.setOnRoomChangedListener(this);
        roomFragment.setOnLampStateListener(this);
        getChildFragmentManager().beginTransaction().add(R.id.frame_room, roomFragment).commit();
        listView = view.findViewById(R.id.expandableListView);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                OuterGroup group = groups.get(groupPosition);
                control(group.getLamps(), group.getName());
                // Returning true consumes the click, so a tapped group opens its control screen
                // instead of collapsing or expanding.
                return true;
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Lamp lamp = groups.get(groupPosition).getLamps().get(childPosition);
                // A single lamp is wrapped as a one-element list, so control() handles it the same
                // way as a group.
                control(Collections.singletonList(lamp), lamp.getName());
                return true;
            }
        });
        return view;
    }

    /** Rooms and lamps may have been stored while another screen was on top. */
    @Override
    public void onResume() {
        super.onResume();
        RoomFragment.getInstance().refreshRoomList();
        onRoomChanged(roomId);
    }

    private void control(List<Lamp> lamps, String name) {
        // A copy is stored, so later changes to the group's own lamp list don't alter the
        // selection the control screen works on.
        LampManager.selectedLamps = new ArrayList<Lamp>(lamps);
        startActivity(new Intent(getActivity(), ControlActivity.class).putExtra("lampName", name));
    }

    @Override
    public void onRoomChanged(int roomId) {
        this.roomId = roomId;
        // groups is replaced before the new adapter is set, so the click handlers index into the
        // same list the adapter was built from.
        groups = LampManager.getOuterGroups(roomId);
        List<Map<String, String>> groupRows = new ArrayList<Map<String, String>>();
        List<List<Map<String, String>>> lampRows = new ArrayList<List<Map<String, String>>>();
        for (OuterGroup group : groups) {
            groupRows.add(Collections.singletonMap("name", group.getName()));
            List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            for (Lamp lamp : group.getLamps()) {
                Map<String, String> row = new HashMap<String, String>();
                row.put("name", lamp.getName());
                // The state text is the localized On or Off string, chosen from the lamp's isOn
                // flag.
                row.put("state", getString(lamp.isOn() ? R.string.On : R.string.Off));
                rows.add(row);
            }
            lampRows.add(rows);
        }
        String[] from = {"name", "state"};
        int[] to = {android.R.id.text1, android.R.id.text2};
        // Group rows put "name" into text1; lamp rows use the two-line layout, with the name in
        // text1 and the state in text2.
        listView.setAdapter(new SimpleExpandableListAdapter(getActivity(), groupRows, android.R.layout.simple_expandable_list_item_1,
                new String[]{"name"}, new int[]{android.R.id.text1}, lampRows, android.R.layout.simple_list_item_2, from, to));
        // A new adapter starts with every group collapsed, so each group is expanded to show all
        // its lamps; with no groups the loop does nothing.
        for (int i = 0; i < groups.size(); i++) listView.expandGroup(i);
    }

    @Override
    public void onLampStateChanged(boolean isOn) {
        // The isOn argument is not read; the whole room is rebuilt, so every lamp's On/Off text is
        // read again.
        onRoomChanged(roomId);
    }
}
