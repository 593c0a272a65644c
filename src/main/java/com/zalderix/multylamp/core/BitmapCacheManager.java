/*
 * Hands out one shared BitmapUtils, built on the first request with a memory-only image cache
 * sized from the heap limit. clearCache empties that same instance, and builds it first if it does
 * not exist yet.
 */
package com.zalderix.multylamp.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalderix.multylamp.util.FileLog;
import com.lidroid.xutils.BitmapUtils;

public class BitmapCacheManager {
	
	private static BitmapUtils bitmapUtils;
	
	public static BitmapUtils getBitmapUtils(Context context)
	{
		if (bitmapUtils == null) {
			long maxMemory = Runtime.getRuntime().maxMemory();
			// One eighth of the largest heap the runtime may grow to, e.g. 64 MB gives an 8 MB memory
			// cache.
			int memCacheSize = (int)(maxMemory / 8);
			// 100 MB, or 104,857,600 bytes, is passed to BitmapUtils even though the disk cache is
			// switched off just below.
			int diskCacheSize = 1024 * 1024 * 100;
	        bitmapUtils = new BitmapUtils(context, FileLog.getCacheDir(context), memCacheSize, diskCacheSize); // 设置磁盘缓存目录以及内存、磁盘缓存大小
	        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.ARGB_8888);
	        bitmapUtils.configDiskCacheEnabled(false);
	        bitmapUtils.configMemoryCacheEnabled(true);
		}

		return bitmapUtils;
	}

	public static void clearCache(Context context)
	{
		getBitmapUtils(context).clearMemoryCache();
		getBitmapUtils(context).clearCache();
	}
}
