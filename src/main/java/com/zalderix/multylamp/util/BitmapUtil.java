/*
 * Bitmap helpers: an exact filtered resize, an aspect-keeping downscale built on that resize, and
 * file decoding.
 */
package com.zalderix.multylamp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loading and scaling of pictures.
 */
public class BitmapUtil {
    /**
     * Scales the bitmap to exactly width x height.
     */
    public static Bitmap resize(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Scales the bitmap down, keeping its aspect, to fit in maxWidth x maxHeight.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        // The outer min with 1 means a bitmap is never enlarged. For example, 1000x500 fitted into
        // 200x200 gives a scale of 0.2 and a 200x100 result.
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        // Math.max(1, ...) keeps each side at least one pixel when a very thin bitmap rounds down
        // to zero.
        return resize(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)));
    }

    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
