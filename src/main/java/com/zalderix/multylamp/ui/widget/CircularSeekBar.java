/*
 * Draws a partial ring and turns touches into a clamped float progress, with its range, start
 * value, colours, ring width and arc share read from the MeldeBex styleable. Every progress
 * change, from code or from touch, goes through one private setProgress, which clamps the value,
 * redraws and reports to the listener. A touch gesture is framed by start-tracking and
 * stop-tracking calls. Drawing and touch handling both measure angles from startAngle, so the arc
 * shown and the value picked stay in line.
 */
package com.zalderix.multylamp.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.meldebex.attrs.MeldeBexIds;

/**
 * A ring that is dragged round to set a float progress between min and max. The ring starts at the
 * bottom and runs clockwise over sectionRatio of the circle; ringBias is its width as a share of
 * the radius. The done part goes from startColor to endColor, the rest is inactiveColor.
 */
public class CircularSeekBar extends View {
    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar seekBar, float progress, boolean fromUser);

        void onStartTrackingTouch(CircularSeekBar seekBar);

        void onStopTrackingTouch(CircularSeekBar seekBar);
    }

    private float min;
    private float max;
    private float progress;
    private final int startColor;
    private final int endColor;
    private final int inactiveColor;
    /**
     * The ring's width is the radius times this; for example, 0.15 on a radius of 100 gives a 15
     * px stroke.
     */
    private final float ringBias;
    private final float sectionRatio;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private OnCircularSeekBarChangeListener listener;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, MeldeBexIds.Styleable.MeldeBex);
        min = a.getFloat(MeldeBexIds.Styleable.MeldeBex_min, 0);
        max = a.getFloat(MeldeBexIds.Styleable.MeldeBex_max, 100);
        // The default progress is min, read after min so that the default uses the loaded value.
        progress = a.getFloat(MeldeBexIds.Styleable.MeldeBex_progress, min);
        startColor = a.getColor(MeldeBexIds.Styleable.MeldeBex_startColor, Color.YELLOW);
        endColor = a.getColor(MeldeBexIds.Styleable.MeldeBex_endColor, Color.WHITE);
        inactiveColor = a.getColor(MeldeBexIds.Styleable.MeldeBex_inactiveColor, Color.LTGRAY);
        ringBias = a.getFloat(MeldeBexIds.Styleable.MeldeBex_ringBias, 0.15f);
        sectionRatio = a.getFloat(MeldeBexIds.Styleable.MeldeBex_sectionRatio, 0.75f);
        a.recycle();
        // Stroke style makes drawArc draw a band along the ring rather than a filled wedge.
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public float getMax() {
        return max;
    }

    public void setMax(float max) {
        this.max = max;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        // Progress set from code reaches the listener with fromUser false.
        setProgress(progress, false);
    }

    private void setProgress(float value, boolean fromUser) {
        // Clamps to [min, max]; for example, with 0..100, 130 becomes 100 and -5 becomes 0.
        progress = Math.max(min, Math.min(max, value));
        invalidate();
        if (listener != null) listener.onProgressChanged(this, progress, fromUser);
    }

    private float startAngle() {
        // Canvas angles run clockwise from 3 o'clock, so 90 is the bottom, and the gap of (1 -
        // sectionRatio) of the circle is split evenly around it. With 0.75, the start is 90 + 45 =
        // 135 degrees, and the 270-degree arc ends at 405, which is 45 degrees.
        return 90 + (1 - sectionRatio) * 180;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is half the smaller padded side, so the ring fits a view that is not square.
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float width = radius * ringBias;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The arc rectangle is inset by half the stroke, because strokes are centred on the path;
        // the band's outer edge then lies on the radius.
        ring.set(cx - radius + width / 2, cy - radius + width / 2, cx + radius - width / 2, cy + radius - width / 2);
        paint.setStrokeWidth(width);
        // The shader is cleared first, because it would otherwise override the inactive colour set
        // next.
        paint.setShader(null);
        paint.setColor(inactiveColor);
        canvas.drawArc(ring, startAngle(), sectionRatio * 360, false, paint);
        // The gradient is measured from 0 degrees rather than from startAngle, and it ends on
        // startColor so there is no seam at 0/360.
        paint.setShader(new SweepGradient(cx, cy, new int[]{startColor, endColor, startColor}, null));
        // The swept length is the progress share of the arc; for example, range 0..100, progress
        // 50 and ratio 0.75 give 135 degrees.
        canvas.drawArc(ring, startAngle(), sectionRatio * 360 * (progress - min) / (max - min), false, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The angle is taken from the view's centre without padding, and y grows downward, so it
        // turns clockwise like drawArc and lies in -180..180.
        double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
        float section = sectionRatio * 360;
        // Adding 720 keeps the dividend positive, since startAngle is at most 270. For example, a
        // touch straight right (0) with start 135 gives 585 % 360 = 225. In the gap with section
        // 270, a swept value of 300 is below (270 + 360) / 2 = 315 and snaps to the end, while 320
        // snaps to 0.
        float swept = (float) ((angle - startAngle() + 720) % 360);
        // A touch in the gap goes to the nearer end.
        if (swept > section) swept = swept > (section + 360) / 2 ? 0 : section;
        // Continuing the example, with range 0..100 a swept value of 225 of 270 gives about 83.3.
        float value = min + (max - min) * swept / section;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture while the ring is being
                // dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Start tracking is reported before the gesture's first progress change.
                if (listener != null) listener.onStartTrackingTouch(this);
                setProgress(value, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgress(value, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The lift point is applied before stop tracking, so a listener reading progress
                // in onStopTrackingTouch sees the final value.
                setProgress(value, true);
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
        }
        // Any other action value is not consumed.
        return false;
    }
}
