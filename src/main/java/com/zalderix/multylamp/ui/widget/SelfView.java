/*
 * Draws a bitmap scaled to fit the view, centred across and aligned to the top, and, when whiteBar
 * is set, a warm-to-cool gradient bar one eighth of the view's height tall, directly under the
 * picture and as wide as it. onSizeChanged computes the two rectangles; onDraw paints into them
 * and onTouchEvent hit-tests against them, so touches map correctly only after the view has been
 * sized. A touch on the picture sends the RGB of the bitmap pixel under the finger to the colour
 * listener, and a touch on the bar sends a level to the white listener.
 */
package com.zalderix.multylamp.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture to pick a colour from, and below it, when asked for, a white bar from warm to
 * cool to pick a white level from (0 to 255, left to right).
 */
public class SelfView extends View {
    public interface OnGetColorListener {
        void onColorSelected(int r, int g, int b);
    }

    public interface OnGetDoubleColorListener {
        void onWhiteSelected(int progress);
    }

    private final Bitmap bitmap;
    private final boolean whiteBar;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF picture = new RectF();
    private final RectF bar = new RectF();
    private OnGetColorListener colorListener;
    private OnGetDoubleColorListener whiteListener;

    public SelfView(Context context, Bitmap bitmap, boolean whiteBar) {
        super(context);
        this.bitmap = bitmap;
        this.whiteBar = whiteBar;
    }

    public void setOngetColorListener(OnGetColorListener listener) {
        colorListener = listener;
    }

    public void setOnGetDoubleColorListener(OnGetDoubleColorListener listener) {
        whiteListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // With no bar the height is zero, so the picture may use the full height and the bar
        // rectangle collapses to a line at the picture's bottom.
        float barHeight = whiteBar ? h / 8f : 0;
        // One scale for both axes keeps the aspect ratio. For example, a 200x100 bitmap in a
        // 400x400 view with a bar gives a bar height of 50 and min(400/200, 350/100) = 2, so the
        // picture is 400x200 at left 0 and the bar runs from y 200 to y 250.
        float scale = Math.min((float) w / bitmap.getWidth(), (h - barHeight) / bitmap.getHeight());
        float left = (w - bitmap.getWidth() * scale) / 2;
        picture.set(left, 0, left + bitmap.getWidth() * scale, bitmap.getHeight() * scale);
        bar.set(picture.left, picture.bottom, picture.right, picture.bottom + barHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), picture, paint);
        if (whiteBar) {
            // The gradient is rebuilt on each draw from the bar's current bounds, so it always
            // spans the rectangle set by the latest onSizeChanged.
            Paint barPaint = new Paint();
            barPaint.setShader(new LinearGradient(bar.left, 0, bar.right, 0, Color.rgb(255, 190, 120), Color.rgb(200, 225, 255), Shader.TileMode.CLAMP));
            canvas.drawRect(bar, barPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (picture.contains(x, y)) {
            // Maps the view coordinate back to a bitmap column. Math.min keeps the index below the
            // bitmap width if float rounding reaches it.
            int px = Math.min(bitmap.getWidth() - 1, (int) ((x - picture.left) * bitmap.getWidth() / picture.width()));
            int py = Math.min(bitmap.getHeight() - 1, (int) ((y - picture.top) * bitmap.getHeight() / picture.height()));
            int color = bitmap.getPixel(px, py);
            if (colorListener != null) colorListener.onColorSelected(Color.red(color), Color.green(color), Color.blue(color));
        } else if (whiteBar && bar.contains(x, y) && whiteListener != null) {
            // Multiplying by 256 and clamping to 255 splits the bar into 256 equal bands. On a
            // 512-pixel bar, 2 px past the left edge gives 1, and the last pixel, 511 px in, gives
            // 255.
            whiteListener.onWhiteSelected(Math.min(255, (int) ((x - bar.left) * 256 / bar.width())));
        }
        // Every event is consumed, even outside both areas, so the view keeps receiving the
        // gesture, and each move over the picture or bar reports a new pick.
        return true;
    }
}
