// Stand-in for xUtils 2's BitmapUtils (the library is not served): shows image files in ImageViews,
// decoded no larger than the configured size, with a memory cache and a disk cache of the decoded
// images that can be switched on and off and cleared.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.core.BitmapSize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
    private final File diskCacheDir;
    private final LruCache<String, Bitmap> memoryCache;
    private Bitmap.Config config = Bitmap.Config.ARGB_8888;
    private BitmapSize maxSize;
    private boolean memoryCacheEnabled = true;
    private boolean diskCacheEnabled = true;

    /**
     * context and diskCacheSize are ignored in this stub, so its disk cache has no size limit,
     * unlike xUtils, which caps the disk cache at diskCacheSize.
     */
    public BitmapUtils(Context context, String diskCachePath, int memoryCacheSize, int diskCacheSize) {
        diskCacheDir = new File(diskCachePath);
        memoryCache = new LruCache<String, Bitmap>(memoryCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    /** The pixel format images are decoded to. */
    public void configDefaultBitmapConfig(Bitmap.Config config) {
        this.config = config;
    }

    /** The largest size images are decoded at. */
    public void configDefaultBitmapMaxSize(BitmapSize maxSize) {
        this.maxSize = maxSize;
    }

    /** Switches the memory cache. */
    public void configMemoryCacheEnabled(boolean enabled) {
        memoryCacheEnabled = enabled;
    }

    /** Switches the disk cache. */
    public void configDiskCacheEnabled(boolean enabled) {
        diskCacheEnabled = enabled;
    }

    /** Shows the image file at path in the view. */
    public void display(ImageView view, String path) {
        String key = path + "@" + config + (maxSize == null ? "" : "@" + maxSize.width + "x" + maxSize.height);
        Bitmap bitmap = memoryCacheEnabled ? memoryCache.get(key) : null;
        File cached = new File(diskCacheDir, Integer.toHexString(key.hashCode()));
        if (bitmap == null && diskCacheEnabled && cached.exists()) bitmap = BitmapFactory.decodeFile(cached.getPath());
        if (bitmap == null) {
            bitmap = decode(path);
            if (bitmap != null && diskCacheEnabled && (diskCacheDir.isDirectory() || diskCacheDir.mkdirs())) {
                try {
                    FileOutputStream out = new FileOutputStream(cached);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (IOException e) {
                    cached.delete();
                }
            }
        }
        if (bitmap != null && memoryCacheEnabled) memoryCache.put(key, bitmap);
        view.setImageBitmap(bitmap);
    }

    private Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        if (maxSize != null) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (options.outWidth / (options.inSampleSize * 2) >= maxSize.width
                    && options.outHeight / (options.inSampleSize * 2) >= maxSize.height) {
                options.inSampleSize *= 2;
            }
        }
        return BitmapFactory.decodeFile(path, options);
    }

    /** Clears the memory cache. */
    public void clearMemoryCache() {
        memoryCache.evictAll();
    }

    /** Clears the disk cache. */
    public void clearDiskCache() {
        File[] files = diskCacheDir.listFiles();
        if (files != null) for (File f : files) f.delete();
    }

    /** Clears both caches. */
    public void clearCache() {
        clearMemoryCache();
        clearDiskCache();
    }
}
