/*
 * Draws three orange bars of random height across the view and asks to be redrawn every 150 ms
 * while it is visible, so the bars keep jumping.
 */
package com.music.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Three bars that rise and fall while it is shown, as a sign that a song plays.
 */
public class MusicVisualizer extends View {
    private final Paint paint = new Paint();
    private final Random random = new Random();

    public MusicVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(240, 140, 30));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The width is split into five equal slots, and the bars fill slots 0, 2 and 4 with gaps
        // between them; a width of 100 gives bars at 0, 40 and 80, each 20 wide.
        float barWidth = getWidth() / 5f;
        for (int i = 0; i < 3; i++) {
            float left = barWidth * (2 * i);
            canvas.drawRect(left, getHeight() * random.nextFloat(), left + barWidth, getHeight(), paint);
        }
        // Redrawing stops once the view is no longer VISIBLE.
        if (getVisibility() == VISIBLE) postInvalidateDelayed(150);
    }
}
