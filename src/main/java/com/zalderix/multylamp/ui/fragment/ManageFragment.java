/*
 * Lists every lamp in LampManager.lamps with its room name and group name, and lets the user move
 * a tapped lamp. refresh reloads the rooms from the database and rebuilds the adapter. It runs on
 * creation, after a room is chosen, and after MoveGroupActivity returns OK. A move to another
 * group is left to MoveGroupActivity, which is given the lamp id and mac. A move to another room
 * changes the lamp's roomId and saves the lamp here.
 */
package com.zalderix.multylamp.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.core.DbHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.ui.activity.MoveGroupActivity;
import com.zalderix.multylamp.ui.adapter.RoomMoveAdapter;
import com.zalderix.multylamp.ui.listener.ItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The lamps with their room and group. A tapped lamp is moved to another group of its room
 * (MoveGroupActivity) or to another room.
 */
public class ManageFragment extends Fragment {
    private static final int moveGroupRequest = 1;
    private ListView listView;
    /**
     * Rooms as last read by refresh; the room dialog's rows and its click positions both use this
     * list.
     */
    private List<Room> rooms = new ArrayList<Room>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is the lamp's index, because refresh builds one row per lamp in
                // LampManager.lamps order.
                showMoveMenu(LampManager.lamps.get(position));
            }
        });
        refresh();
        return listView;
    }

    private void refresh() {
        try {
            // On a database error the previous rooms are kept, and the list is still rebuilt with
            // them.
            rooms = DbHolder.getInstance().getDbUtils(getActivity()).findAll(Room.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (Lamp lamp : LampManager.lamps) {
            String roomName = "";
            // A lamp whose roomId matches no room keeps an empty room name; if several rooms share
            // the id, the last match wins.
            for (Room room : rooms) if (room.getId() == lamp.getRoomId()) roomName = room.getName();
            Map<String, String> row = new HashMap<String, String>();
            row.put("name", lamp.getName());
            // For example, room "Kitchen" and group "G1" give "Kitchen / G1"; an unmatched room
            // gives " / G1".
            row.put("place", roomName + " / " + lamp.getOuterGroupName());
            rows.add(row);
        }
        listView.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "place"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    private void showMoveMenu(final Lamp lamp) {
        // Option 0 is the group move and option 1 the room move; the click handler relies on this
        // order.
        final ActionSheetDialog menu = new ActionSheetDialog(getActivity(), new String[]{getString(R.string.ChooseGroup), getString(R.string.ChooseRoom)}, null);
        menu.title(getString(R.string.Move));
        menu.cancelText(getString(R.string.Cancel));
        menu.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The sheet is closed before either follow-up, so it is not left under the next
                // screen or dialog.
                menu.dismiss();
                if (position == 0) {
                    Intent intent = new Intent(getActivity(), MoveGroupActivity.class);
                    intent.putExtra("lampId", lamp.getLampId());
                    intent.putExtra("mac", lamp.getMac());
                    // The result comes back in onActivityResult, which reloads only on RESULT_OK.
                    startActivityForResult(intent, moveGroupRequest);
                } else {
                    showRooms(lamp);
                }
            }
        });
        menu.show();
    }

    private void showRooms(final Lamp lamp) {
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog);
        dialog.setTitle(R.string.ChooseRoom);
        RecyclerView list = new RecyclerView(getActivity());
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(new RoomMoveAdapter(rooms, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only the lamp's room id changes; its group fields stay as they were.
                lamp.setRoomId(rooms.get(position).getId());
                DbUtils db = DbHolder.getInstance().getDbUtils(getActivity());
                try {
                    // A failed save is only logged; the dialog still closes and the list is
                    // redrawn.
                    db.saveOrUpdate(lamp);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
                // refresh rereads the rooms and redraws rows from LampManager.lamps, where this
                // lamp object now holds the new room id.
                refresh();
            }
        }));
        dialog.setContentView(list);
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful group move triggers a reload; a cancelled move leaves the list
        // unchanged.
        if (requestCode == moveGroupRequest && resultCode == Activity.RESULT_OK) refresh();
    }
}
