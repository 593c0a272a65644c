/*
 * Cycles through three scene drawables and turns a touch into the RGB of the bitmap pixel under
 * it. The touch point is mapped back through the inverse of the image matrix, so the FIT_CENTER
 * scaling and centring are undone before the pixel is read.
 */
package com.zalderix.multylamp.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;

/**
 * Shows the scene pictures, sliding in the next one on startAnimation, and reports the colour of
 * the point touched.
 */
public class ImageSlidePanel extends ImageView {
    public interface OnGetColorListener {
        void onColorSelected(int r, int g, int b);
    }

    private final int[] pictures = {R.drawable.scene_romantic, R.drawable.scene_dinner, R.drawable.scene_sleep};
    /**
     * Index in pictures of the image shown; it starts at 0 to match the constructor.
     */
    private int current;
    private OnGetColorListener listener;

    public ImageSlidePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        setImageResource(pictures[0]);
    }

    public void setOnGetColorListener(OnGetColorListener listener) {
        this.listener = listener;
    }

    /**
     * Slides the next picture in from the right.
     */
    public void startAnimation() {
        // Wraps after the last picture, so the order is 0, 1, 2, 0.
        current = (current + 1) % pictures.length;
        setImageResource(pictures[current]);
        // Moves the view from one full width to the right back to its place; y does not change.
        TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, 0, 0, 0, 0);
        slide.setDuration(400);
        // This calls the View.startAnimation(Animation) overload, not this method again.
        startAnimation(slide);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        // Padding is subtracted because the image matrix maps from the padded content area.
        float[] point = {event.getX() - getPaddingLeft(), event.getY() - getPaddingTop()};
        inverse.mapPoints(point);
        int x = (int) point[0];
        int y = (int) point[1];
        // Touches in the FIT_CENTER margins map outside the bitmap, so they report nothing.
        if (x >= 0 && y >= 0 && x < bitmap.getWidth() && y < bitmap.getHeight() && listener != null) {
            int color = bitmap.getPixel(x, y);
            listener.onColorSelected(Color.red(color), Color.green(color), Color.blue(color));
        }
        // Every touch event is consumed, so each move while dragging reports a new colour.
        return true;
    }
}
