/*
 * Draws one shape that blends between play and pause according to the pause fraction. Each of two
 * four-point polygons is interpolated point by point between the PLAY and PAUSE tables and drawn
 * with the paint. showPlay and showPause either set the fraction at once or animate it over 200
 * ms.
 */
package com.zalderix.multylamp.ui.widget;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A play triangle that turns into two pause bars and back, with or without an animation.
 */
public class PlayPauseDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /** 0 shows play, 1 shows pause. */
    private float pause;

    public void showPlay(boolean animate) {
        morphTo(0, animate);
    }

    public void showPause(boolean animate) {
        morphTo(1, animate);
    }

    private void morphTo(float target, boolean animate) {
        if (!animate) {
            pause = target;
            invalidateSelf();
            return;
        }
        // The animation starts from the current fraction, so a morph begun partway through has no
        // jump.
        ValueAnimator animator = ValueAnimator.ofFloat(pause, target).setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                pause = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        animator.start();
    }

    /** The play triangle's two halves and the pause bars, as x, y pairs in a unit square. */
    private static final float[] PLAY = {0, 0, .5f, .25f, .5f, .75f, 0, 1, .5f, .25f, 1, .5f, 1, .5f, .5f, .75f};
    /**
     * Both tables hold 16 numbers, two shapes of four points each, in matching order so that every
     * point has a partner.
     */
    private static final float[] PAUSE = {0, 0, .35f, 0, .35f, 1, 0, 1, .65f, 0, 1, 0, 1, 1, .65f, 1};

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The icon is a centred square half the size of the smaller bound side; for example, 100 x
        // 80 bounds give a 40 px square at (30, 20).
        float size = Math.min(b.width(), b.height()) / 2f;
        float left = b.exactCenterX() - size / 2;
        float top = b.exactCenterY() - size / 2;
        path.reset();
        for (int i = 0; i < PLAY.length; i += 2) {
            // Linear blend: at pause 0.5, the play point (0.5, 0.75) and the bar point (0.35, 1)
            // give (0.425, 0.875).
            float x = left + size * (PLAY[i] + (PAUSE[i] - PLAY[i]) * pause);
            float y = top + size * (PLAY[i + 1] + (PAUSE[i + 1] - PLAY[i + 1]) * pause);
            // Points i = 0 and i = 8 start new subpaths, so the two shapes are drawn separately.
            if (i % 8 == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because only the shape is painted and the rest of the bounds stays clear.
        return PixelFormat.TRANSLUCENT;
    }
}
