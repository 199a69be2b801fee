package com.norrarel;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of the image loader, sized by the bytes of its bitmaps
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	/**
	 * maxBytes is a budget in bytes, not in entries, because sizeOf counts each bitmap's bytes.
	 */
	public BitmapLruImageCache(int maxBytes) {
		super(maxBytes);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// A 4x3 ARGB_8888 bitmap counts 4*3*4 = 48 bytes.
		return value.getByteCount();
	}

	public Bitmap getBitmap(String url) {
		return get(url);
	}

	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
