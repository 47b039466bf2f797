/*
 * Keeps at most ten bitmaps in memory, keyed by URL, for Volley's ImageLoader, evicting the least
 * recently used bitmap when an eleventh is stored.
 */
package com.dordator.fillet;

import android.graphics.Bitmap;

import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public final class BitmapLruCache implements ImageLoader.ImageCache {
    private final LruCache<String, Bitmap> cache = new LruCache<>(10);

    @Override
    public Bitmap getBitmap(String url) {
        return cache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
