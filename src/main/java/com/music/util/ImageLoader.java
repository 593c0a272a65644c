/*
 * One shared instance shows an album's art: it takes the uri's trailing id as the album id, reads
 * the art through PlaylistStore.getAlbumArt and falls back to a placeholder resource.
 */
package com.music.util;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

/**
 * Shows album art in an ImageView.
 */
public class ImageLoader {
    private static final ImageLoader instance = new ImageLoader();

    public static ImageLoader getInstance() {
        return instance;
    }

    /**
     * Shows the art of an album art uri, or the placeholder when the album has none.
     */
    public void displayImage(Context context, Uri albumArtUri, int placeholder, ImageView view) {
        // Expects an album art uri whose last segment is the album id, such as Song.getAlbumArtUri
        // gives.
        Bitmap art = PlaylistStore.getAlbumArt(context, ContentUris.parseId(albumArtUri));
        if (art != null) view.setImageBitmap(art);
        else view.setImageResource(placeholder);
    }
}
