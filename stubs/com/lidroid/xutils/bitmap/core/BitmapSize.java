// Stand-in for xUtils 2's BitmapSize (the library is not served): the largest width and height an
// image is shown at.
package com.lidroid.xutils.bitmap.core;

public class BitmapSize {
    public final int width;
    public final int height;

    public BitmapSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
