/*
 * Paints its own switch at the right edge of a CompoundButton. The track is vertically centred, as
 * tall as the inner height capped at 64 px, and twice that wide. Drawables missing from the XML
 * fall back to flat colours. touchOnTrack, set on each down event, sends the whole gesture either
 * to the toggle-on-release logic or to CompoundButton's own touch handling.
 */
package me.evdanor.switchbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CompoundButton;

/**
 * A labelled switch: its text on the left; on the right a track (frameDrawable, with stateDrawable
 * and stateMaskDrawable over it while checked) and a slider at the off or on end, and left of the
 * track, withTextInterval apart, its right text. A touch that goes down and up on the track toggles
 * the switch and calls no click listener; a tap anywhere else is CompoundButton's click, which
 * toggles and then calls the click listener.
 */
public class SwitchButton extends CompoundButton {
    private final Drawable frame;
    private final Drawable state;
    private final Drawable stateMask;
    private final Drawable slider;
    private final int textInterval;
    private String rightText;

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read only here. Every value is copied into fields before recycle, after
        // which the TypedArray can no longer be used.
        TypedArray a = context.obtainStyledAttributes(attrs, SwitchButtonIds.Styleable.SwitchButton);
        frame = drawable(a, SwitchButtonIds.Styleable.SwitchButton_frameDrawable, Color.rgb(190, 190, 190));
        state = drawable(a, SwitchButtonIds.Styleable.SwitchButton_stateDrawable, Color.rgb(50, 180, 80));
        stateMask = a.getDrawable(SwitchButtonIds.Styleable.SwitchButton_stateMaskDrawable);
        slider = drawable(a, SwitchButtonIds.Styleable.SwitchButton_sliderDrawable, Color.WHITE);
        // When the attribute is absent the gap defaults to 24, in pixels, not dp.
        textInterval = a.getDimensionPixelSize(SwitchButtonIds.Styleable.SwitchButton_withTextInterval, 24);
        rightText = a.getString(SwitchButtonIds.Styleable.SwitchButton_rightText);
        a.recycle();
    }

    /**
     * A missing drawable becomes a solid rectangle of the given colour with a 2 px grey outline.
     * stateMask has no such fallback and is simply skipped when absent.
     */
    private static Drawable drawable(TypedArray a, int index, int color) {
        Drawable d = a.getDrawable(index);
        if (d != null) return d;
        GradientDrawable plain = new GradientDrawable();
        plain.setColor(color);
        plain.setStroke(2, Color.GRAY);
        return plain;
    }

    /** Whether the touch going on went down on the track. */
    private boolean touchOnTrack;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Whether an event is on the track depends on x alone: everything right of trackLeft
        // counts, including the right padding.
        boolean onTrack = event.getX() >= trackLeft();
        // Only the down event picks the route. Later moves and the up event keep that route even
        // if they leave the track.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) touchOnTrack = onTrack;
        if (!touchOnTrack) return super.onTouchEvent(event);
        // The toggle also needs the up event to land on the track, so dragging off the track
        // cancels it. Returning true keeps CompoundButton from handling any part of such a
        // gesture.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && onTrack) setChecked(!isChecked());
        return true;
    }

    private int trackHeight() {
        // For example, a view 100 px high with 10 px top and bottom padding gets a 64 px track,
        // 128 px wide; a 40 px view with no padding gets a 40 px track, 80 px wide.
        return Math.min(getHeight() - getPaddingTop() - getPaddingBottom(), 64);
    }

    private int trackLeft() {
        return getWidth() - getPaddingRight() - 2 * trackHeight();
    }

    public void setRightText(String text) {
        rightText = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = trackHeight();
        int top = (getHeight() - height) / 2;
        int right = getWidth() - getPaddingRight();
        int left = trackLeft();
        frame.setBounds(left, top, right, top + height);
        frame.draw(canvas);
        if (isChecked()) {
            state.setBounds(frame.getBounds());
            state.draw(canvas);
            if (stateMask != null) {
                stateMask.setBounds(frame.getBounds());
                stateMask.draw(canvas);
            }
        }
        // The slider is a square as tall as the track, drawn at the left end when off and at the
        // right end when on.
        int sliderLeft = isChecked() ? right - height : left;
        slider.setBounds(sliderLeft, top, sliderLeft + height, top + height);
        slider.draw(canvas);
        if (rightText != null) {
            Paint paint = getPaint();
            paint.setTextAlign(Paint.Align.RIGHT);
            // The text is right-aligned textInterval left of the track. Shifting the baseline by
            // half of ascent plus descent puts the text's middle on the view's vertical centre.
            canvas.drawText(rightText, left - textInterval, getHeight() / 2f - (paint.ascent() + paint.descent()) / 2, paint);
            // The paint is the one super.onDraw uses for the label, so its alignment is set back
            // to LEFT for the next draw.
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }
}
