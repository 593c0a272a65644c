// Stand-in for xUtils 2's BitmapSize (the library is not served; the app calls it by this short
// name): the largest width and height an image is shown at.
package com.lidroid.xutils.bitmap.a;

public class d {
    public final int width;
    public final int height;

    public d(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
