/*
 * Shows a help screen: an expandable list filled by ProblemAdapter under a toolbar whose up arrow
 * finishes the activity.
 */
package com.zalderix.multylamp.ui.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.ui.adapter.ProblemAdapter;

public class CommonProblemsActivity extends BaseActivity {

    private ExpandableListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_problems);
        // Must follow setContentView, because findViewById searches the layout that call inflates.
        bindViews();

        //获取Actionbar并进行设置
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.CommonProblems));
        ProblemAdapter adapter = new ProblemAdapter(this);
        listView.setAdapter(adapter);
    }

    private void bindViews() {
        listView = ((ExpandableListView) findViewById(R.id.expandableListView));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes this screen rather than navigating to a parent activity; the item is
                // still passed to the superclass afterwards.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
