/*
 * Walks the user through the lamps that LampManager returns for room 0, one at a time, to give
 * each a name, a room and a group. An expandable list with two fixed groups picks the room, whose
 * first child adds a new room, and then one of five groups of that room. showCurrentLamp clears
 * both choices for each lamp shown. The next button saves the current lamp with those choices and
 * advances lampIndex; it queries room 0 again once the list is used up and returns RESULT_OK when
 * none remain. A menu item toggles the current lamp on or off through DataService.
 */
package com.zalderix.multylamp.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.util.FileLog;
import com.zalderix.multylamp.util.ViewFinder;
import com.zalderix.multylamp.core.DbHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.OuterGroup;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.dialog.InputDialog;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

/**
 * State is index based: lamps and lampIndex select the lamp on screen, while selectedRoom and
 * selectedGroup hold its picks until the next button saves them.
 */
public class ConfigLampActivity extends BaseActivity {

    private EditText nameEditText;
    private ExpandableListView roomListView;
    private TextView nextButton;

    private void bindViews() {
        nameEditText = ((EditText) findViewById(R.id.editText_Name));
        roomListView = ((ExpandableListView) findViewById(R.id.expandableListView));
        nextButton = ((TextView) findViewById(R.id.nextStep));
    }

    /**
     * Refilled in place by loadRooms so the adapter sees changes; child n of group 0, for n of 1
     * or more, maps to rooms.get(n - 1).
     */
    private List<Room> rooms = new ArrayList<Room>();
    private Room selectedRoom;
    private OuterGroup selectedGroup;

    private List<Lamp> lamps = new ArrayList<Lamp>();
    /**
     * Can equal lamps.size(), for example when room 0 has no lamps; showCurrentLamp and
     * onCreateOptionsMenu check for this before indexing.
     */
    private int lampIndex;
    private LampGroupAdapter lampGroupAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_lamp);
        bindViews();

        //获取Actionbar并进行设置
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.ConfigLamp));
        lamps.clear();
        // If room 0 has no lamps, lampIndex 0 already equals the size, so no lamp is shown and the
        // menu has no toggle.
        lamps.addAll(LampManager.getLampsByRoom(0));

        loadRooms(this);
        lampGroupAdapter = new LampGroupAdapter();
        roomListView.setAdapter(lampGroupAdapter);
        roomListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                roomListView.collapseGroup(groupPosition);
                // Group 0 lists rooms and group 1 the groups of the selected room; group 1 has no
                // children while selectedRoom is null, so the else branch always has a room to
                // read.
                if(groupPosition==0){
                    //房间列表
                    if(childPosition==0){
                        //添加房间
                        InputDialog inputDialog = new InputDialog(ConfigLampActivity.this);
                        inputDialog.setTitleText(getString(R.string.AddRoom));
                        inputDialog.setInputListener(new InputDialog.OnInputListener() {
                            @Override
                            public void onInput(String text) {
                                Room room = new Room();
                                room.setName(text);
                                // New rooms get a default picture path in the pictures directory
                                // that ends with the localized SittingRoom string.
                                String defaultPic = FileLog.getPicturesDir(ConfigLampActivity.this) + "/defaultScene" + getString(R.string.SittingRoom);
                                room.setPicPath(defaultPic);
                                DbUtils dbUtils = DbHolder.getInstance().getDbUtils(ConfigLampActivity.this);
                                try {
                                    dbUtils.saveBindingId(room);
                                } catch (DbException e) {
                                    // A failed save is only printed; the rooms are reloaded either
                                    // way, so the list shows what the database holds.
                                    e.printStackTrace();
                                }
                                loadRooms(ConfigLampActivity.this);
                                lampGroupAdapter.notifyDataSetChanged();
                            }
                        });
                        inputDialog.show();
                    }else{
                        // Child 0 is the add-room row, so the rest are shifted by one: child 2,
                        // for example, is rooms index 1.
                        selectedRoom = rooms.get(childPosition-1);
                        // A group belongs to its room, so another room needs its group chosen anew.
                        selectedGroup = null;
                    }
                }else{
                    //分组列表
                    selectedGroup = LampManager.getOuterGroup(selectedRoom.getId(), childPosition+1);
                    // The line above maps child position p to group number p + 1, so the first row
                    // is group 1 of the selected room.
                    roomListView.deferNotifyDataSetChanged();
                }
                // Returning false leaves the click unconsumed.
                return false;
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // showCurrentLamp clears both picks for every lamp, so each lamp needs its own
                // room and group before it can be saved.
                if(selectedRoom==null||selectedGroup==null){
                    Toast.makeText(ConfigLampActivity.this, getString(R.string.RoomAndGroupBothBeChosen), Toast.LENGTH_SHORT).show();
                    return;
                }
                DbUtils dbUtils = DbHolder.getInstance().getDbUtils(ConfigLampActivity.this);
                try {
                    Lamp lamp = lamps.get(lampIndex);
                    lamp.setRoomId(selectedRoom.getId());
                    lamp.setOuterGroupId(selectedGroup.getId());
                    lamp.setOuterGroupName(selectedGroup.getName());
                    lamp.setName(nameEditText.getText().toString());
                    // On DbException the trace is printed and the walk still moves on to the next
                    // lamp.
                    dbUtils.saveOrUpdate(lamp);//保存灯的配置
                } catch (DbException e) {
                    e.printStackTrace();
                }
                lampIndex++;
                if(lampIndex>=lamps.size()){
                    // At the end of the list room 0 is queried again; any lamps still reported
                    // there start another pass from index 0, and only an empty result ends the
                    // activity.
                    if(LampManager.getLampsByRoom(0).size()>0){
                        lamps.clear();
                        lamps.addAll(LampManager.getLampsByRoom(0));//重新获取列表，再配置一次
                        lampIndex = 0;
                    }else{
                        setResult(RESULT_OK);
                        finish();
                    }

                }
                // Also runs on the finishing path; with lampIndex past the end it only clears the
                // picks and redraws.
                showCurrentLamp();
            }
        });
        showCurrentLamp();
    }

    /**
     * 显示当前lampIndex 指向的灯的信息
     */
    private void showCurrentLamp() {
        // Each lamp shown starts with nothing picked, so the next button asks for fresh choices.
        selectedRoom = null;
        selectedGroup = null;
        if(lampIndex<lamps.size()){
            Lamp lamp = lamps.get(lampIndex);
            nameEditText.setText(lamp.getName());
            // The power item shows this lamp's state.
            invalidateOptionsMenu();
        }
        // With selectedRoom now null, group 1 drops to zero children.
        lampGroupAdapter.notifyDataSetChanged();
    }

    public void loadRooms(Context context) {
        DbUtils dbUtils = DbHolder.getInstance().getDbUtils(context);
        try {
            // A null result or a DbException leaves the current list as it was.
            List<Room> rooms = dbUtils.findAll(Room.class);
            if(rooms!=null){
                this.rooms.clear();
                this.rooms.addAll(rooms);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The icon reflects the current lamp's on state. invalidateOptionsMenu in
        // onOptionsItemSelected rebuilds the menu to refresh it. With no lamp there is no item.
        if(lampIndex>=lamps.size()) return super.onCreateOptionsMenu(menu);
        Lamp lamp = lamps.get(lampIndex);
        // Id 200 is the value onOptionsItemSelected checks; order 200 is passed too.
        MenuItem item = menu.add(Menu.NONE, 200, 200, "");
        int iconResId = lamp.isOn()?R.drawable.ic_switch_on:R.drawable.ic_switch_off;
        item.setIcon(iconResId);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case 200:
                Lamp lamp = lamps.get(lampIndex);
                lamp.setOn(!lamp.isOn());
                // Sends 163, the lamp id and then 17 when the new state is on or 18 when it is
                // off, to the lamp's IP; the flag flips locally before the send and is not written
                // to the database here.
                DataService.getInstance().send(this, lamp.getIp(), 163, lamp.getLampId()
                        , lamp.isOn()? 17: 18);
                invalidateOptionsMenu();
                break;
            case android.R.id.home:
                // Up finishes without setting a result.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Describes items only through views: getGroup and getChild return null and every id is 0, so
     * positions alone identify rows.
     */
    class LampGroupAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            // Group 0 picks the room and group 1 the group.
            return 2;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Group 0 has one extra child for the add-room row, so 3 rooms give 4 children; group
            // 1 shows its 5 only once a room is picked.
            if(groupPosition == 0){
                // 房间列表
                return rooms.size()+1;
            }else{
                // 分组列表
                return selectedRoom==null? 0:5;
            }
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if(convertView==null){
                convertView = LayoutInflater.from(ConfigLampActivity.this).inflate(R.layout.item_expand_config_lamp_group, parent, false);
            }
            TextView choose = (TextView) ViewFinder.find(convertView, R.id.choose);
            TextView roomName = (TextView) ViewFinder.find(convertView, R.id.roomName);
            // Each header shows the current pick, or empty text when nothing is picked.
            if(groupPosition==0){
                choose.setText(R.string.ChooseRoom);
                if(selectedRoom!=null){
                    roomName.setText(selectedRoom.getName());
                }else{
                    roomName.setText("");
                }
            }else{
                choose.setText(R.string.ChooseGroup);
                if(selectedGroup!=null){
                    roomName.setText(selectedGroup.getName());
                }else{
                    roomName.setText("");
                }
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if(convertView==null){
                convertView = LayoutInflater.from(ConfigLampActivity.this).inflate(R.layout.item_expand_config_lamp_child, parent, false);
            }
            TextView nameTv = (TextView) ViewFinder.find(convertView, R.id.roomName);
            if(groupPosition==0){
                // Gravity is set in both branches because a recycled view can come from either
                // kind of row.
                if(childPosition==0){
                    nameTv.setText("+ "+getString(R.string.AddRoom));
                    nameTv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                }else{

                    nameTv.setText(rooms.get(childPosition-1).getName());
                    nameTv.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                }
            }else{
                // selectedRoom is non-null here because group 1 has children only after a room is
                // picked; each row shows group number childPosition + 1, the same mapping the
                // click handler uses.
                nameTv.setText(LampManager.getOuterGroup(selectedRoom.getId(), childPosition+1).getName());
                nameTv.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children have to be selectable for onChildClick to be called.
            return true;
        }
    }
}
