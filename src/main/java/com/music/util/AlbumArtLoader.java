/*
 * Gets album art either from a media-store album art uri, through PlaylistStore.getAlbumArt, or by
 * decoding a file path. It can crop the art into a circle, and then sets it on the ImageView.
 */
package com.music.util;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.widget.ImageView;

/**
 * Shows album art, from an album art uri or an image file, in an ImageView, round if asked; a view
 * whose art is not found keeps what it shows.
 */
public class AlbumArtLoader {
    private final Context context;

    public AlbumArtLoader(Context context) {
        this.context = context;
    }

    public void loadAlbumArt(String uri, ImageView view, boolean round) {
        // A uri starting with content: gives its trailing id as the album id, so .../albumart/12
        // gives 12. Any other string is decoded as a file path.
        Bitmap art = uri == null ? null : uri.startsWith("content:")
                ? PlaylistStore.getAlbumArt(context, ContentUris.parseId(Uri.parse(uri))) : BitmapFactory.decodeFile(uri);
        if (art == null) return;
        if (round) {
            // The circle fits the shorter side, so 300x200 art gives a 200-pixel square with
            // radius 100. The shader draws the art from the top-left corner, and pixels outside
            // the circle stay transparent.
            int size = Math.min(art.getWidth(), art.getHeight());
            Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(art, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            new Canvas(circle).drawCircle(size / 2f, size / 2f, size / 2f, paint);
            art = circle;
        }
        view.setImageBitmap(art);
    }
}
