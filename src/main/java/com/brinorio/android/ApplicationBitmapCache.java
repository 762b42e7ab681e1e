/*
 * Caches bitmaps decoded from an application's files in an LRU cache keyed by path. A single
 * instance is held statically and replaced whenever cacheFor receives a different Application,
 * which drops the old cache. Files that throw IOException or fail to decode are remembered with a
 * blank placeholder, so they are not read again, and callers get null for them.
 */
package com.brinorio.android;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.brinorio.rhino.Application;

import java.io.IOException;
import java.io.InputStream;

public class ApplicationBitmapCache {

    private Application application;
    private static final Bitmap BLANK = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private static LruCache<String, Bitmap> byteLimitedCache() {
// Get memory class of this device, exceeding this amount will throw an
// OutOfMemory exception.
        final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

// Use 1/8th of the available memory for this memory cache.
        final int cacheSize = memClass / 8;

        LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Measures entries in kilobytes to match the cache size. With 64 MB of maximum
                // heap the limit is 8192 KB, and a 512×512 ARGB_8888 bitmap counts as 1024, so
                // about eight such bitmaps fit.
                return value.getByteCount() / 1024;
            }
        };
        return cache;
    }

    private static ApplicationBitmapCache currentCache = null;

    public static ApplicationBitmapCache cacheFor(Application app) {
        // Compares by reference, so any other Application object replaces the cache with a new,
        // empty one.
        if (currentCache==null || currentCache.application != app) {
            currentCache = new ApplicationBitmapCache(app);
        }
        return currentCache;
    }

    private ApplicationBitmapCache(Application application) {
        this.application = application;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            cache = byteLimitedCache();
        } else {
            // Without getByteCount, the cache counts entries instead and holds at most 30 bitmaps.
            cache = new LruCache<String, Bitmap>(30);
        }
    }

    private LruCache<String, Bitmap> cache;

    public Bitmap getBitmap(String path) {
        Bitmap bitmap = cache.get(path);
        if (bitmap==null) {
            try {
                InputStream in = application.openFile(path);
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (IOException t) {
                //ignore.
            }
            if (bitmap==null) {
                // LruCache does not accept null values, so the shared 1×1 BLANK marks a failed
                // load; it is turned back into null below before returning.
                cache.put(path,BLANK);
            } else {
                cache.put(path,bitmap);
            }
        }
        if (bitmap==BLANK) {
            bitmap = null;
        }
        return bitmap;
    }
}
