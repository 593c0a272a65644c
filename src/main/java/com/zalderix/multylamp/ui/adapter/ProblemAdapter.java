/*
 * Reads questions and answers from two string-array resources and pairs them by index: each
 * question is a group with exactly one child, its answer. Rows use plain built-in text layouts and
 * are recycled through one helper.
 */
package com.zalderix.multylamp.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;

/**
 * The common questions, each opening to its answer.
 */
public class ProblemAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final String[] questions;
    /**
     * Must be at least as long as questions, or opening a late question throws.
     */
    private final String[] answers;

    public ProblemAdapter(Context context) {
        this.context = context;
        questions = context.getResources().getStringArray(R.array.questions);
        answers = context.getResources().getStringArray(R.array.answers);
    }

    /**
     * Inflates only when no view is passed in; both built-in layouts name their text view text1,
     * so one lookup serves groups and children.
     */
    private View text(View convertView, ViewGroup parent, int layout, String text) {
        if (convertView == null) convertView = LayoutInflater.from(context).inflate(layout, parent, false);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(text);
        return convertView;
    }

    @Override
    public int getGroupCount() {
        return questions.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return questions[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return answers[groupPosition];
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions; with hasStableIds true, this holds because the arrays never change
        // after construction.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Always 0, since each group has exactly one child.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return text(convertView, parent, android.R.layout.simple_expandable_list_item_1, questions[groupPosition]);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return text(convertView, parent, android.R.layout.simple_list_item_1, answers[groupPosition]);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answers are shown as text only, not as tappable items.
        return false;
    }
}
