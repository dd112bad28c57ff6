/*
 * Stores Volley's decoded bitmaps in memory, keyed by URL. The LruCache drops the least recently
 * used bitmaps once their total size passes the limit.
 */
package com.lws.allenglish.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley's image cache in memory: the most recently used bitmaps, up to 8 MB.
 */
public class BitmapCache implements ImageLoader.ImageCache {
	private LruCache<String, Bitmap> mCache;

	public BitmapCache() {
		mCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Sizes are counted in bytes, so the limit is 8 MB of pixels; for example, a
				// 100×100 ARGB_8888 bitmap counts 400 × 100 = 40000.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	@Override
	public Bitmap getBitmap(String url) {
		return mCache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		mCache.put(url, bitmap);
	}
}
