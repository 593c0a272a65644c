/*
 * Lets the user move one lamp to another outer group in its room. onCreate finds the lamp from the
 * "lampId" and "mac" extras and lists the room's groups through RoomAdapter, with this activity as
 * the click listener. A tap stores the new group id and name on the lamp, saves it, and finishes
 * with RESULT_OK; the home button finishes with RESULT_CANCELED.
 */
package com.zalderix.multylamp.ui.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.core.DbHolder;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.OuterGroup;
import com.zalderix.multylamp.ui.adapter.RoomAdapter;
import com.zalderix.multylamp.ui.listener.ItemClickListener;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

public class MoveGroupActivity extends BaseActivity implements ItemClickListener {
    private Lamp lamp;

    private RecyclerView roomList;

    private void initViews() {
        roomList = findViewById(R.id.roomList);
    }

    @Override
    public void onItemClick(View view, int position) {
        OuterGroup newOuterGroup = LampManager.getOuterGroup(lamp.getRoomId(), position+1);
        lamp.setOuterGroupId(position+1);
        lamp.setOuterGroupName(newOuterGroup.getName());
        DbUtils dbManager = DbHolder.getInstance().getDbUtils(this);
        try {
            dbManager.saveOrUpdate(lamp);
        } catch (DbException e) {
            e.printStackTrace();
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_room);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.menu_close);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.Move));

        // A missing "lampId" extra falls back to 0.
        lamp = LampManager.findLamp(getIntent().getIntExtra("lampId", 0), getIntent().getStringExtra("mac"));

        initViews();
        // The adapter gets the lamp's room id and reports row taps to onItemClick.
        RoomAdapter roomAdapter = new RoomAdapter(lamp.getRoomId(),this);
        roomList.setLayoutManager(new LinearLayoutManager(this));
        roomList.setAdapter(roomAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
