/*
 * Takes over a touch that starts on a movable child, moves that child through its left and top
 * margins while the finger moves, and reports where it is dropped. onInterceptTouchEvent picks the
 * child on ACTION_DOWN and keeps the event stream while dragged is set. onTouchEvent moves the
 * child and clears dragged on up or cancel.
 */
package com.zalderix.multylamp.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Lets its children be dragged about (all but those that fill it, such as a background picture)
 * and reports where a dropped child lies.
 */
public class SceneDrayLayout extends RelativeLayout {
    public interface OnGetActionListener {
        void onItemDropped(View view, int x, int y);
    }

    private OnGetActionListener listener;
    private View dragged;
    private float offsetX;
    private float offsetY;

    public SceneDrayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnGetActionListener(OnGetActionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // After the down event, later events are taken only when a drag has started.
        if (event.getAction() != MotionEvent.ACTION_DOWN) return dragged != null;
        dragged = null;
        // Walks from the last child, which is drawn on top, so the topmost child under the finger
        // is picked.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            // A child at least as wide and as tall as the layout counts as background and is never
            // dragged.
            boolean fills = child.getWidth() >= getWidth() && child.getHeight() >= getHeight();
            if (!fills && event.getX() >= child.getLeft() && event.getX() < child.getRight()
                    && event.getY() >= child.getTop() && event.getY() < child.getBottom()) {
                dragged = child;
                // The finger's offset inside the child keeps the grab point under the finger; for
                // example, a touch 10 px right of the child's left edge stays 10 px in.
                offsetX = event.getX() - child.getLeft();
                offsetY = event.getY() - child.getTop();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragged == null) return false;
        LayoutParams params = (LayoutParams) dragged.getLayoutParams();
        // Margins are clamped at 0, so the child can't pass the left or top edge; the right and
        // bottom edges are not limited.
        params.leftMargin = Math.max(0, (int) (event.getX() - offsetX));
        params.topMargin = Math.max(0, (int) (event.getY() - offsetY));
        dragged.setLayoutParams(params);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The drop is reported as the margins, which are the child's top-left corner, not the
            // finger position.
            if (listener != null) listener.onItemDropped(dragged, params.leftMargin, params.topMargin);
            dragged = null;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            dragged = null;
        }
        return true;
    }
}
