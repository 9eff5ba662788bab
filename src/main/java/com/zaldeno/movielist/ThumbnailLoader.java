/*
 * Returns a thumbnail Drawable for a URL. It serves the Drawable from a static map of soft
 * references when it can, and otherwise downloads and decodes it, then caches the result. The lock
 * covers only the map reads and writes. Two threads that miss on the same URL may both download
 * it, and the later put replaces the earlier one.
 */
package com.zaldeno.movielist;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

/**
 * Loads thumbnails by URL and keeps them in a memory cache. Called on the thumbnail worker thread.
 */
public class ThumbnailLoader {
    private static final String TAG = ThumbnailLoader.class.getSimpleName();
    private static final HashMap<String, SoftReference<Drawable>> sCache = new HashMap<String, SoftReference<Drawable>>();

    public static Drawable getCachedArtwork(String url) {
        synchronized (sCache) {
            SoftReference<Drawable> ref = sCache.get(url);
            // The garbage collector may clear a soft reference, and a cleared entry falls through
            // to a fresh download.
            if (ref != null && ref.get() != null) {
                return ref.get();
            }
        }

        Drawable artwork = null;
        try {
            InputStream in = new URL(url).openStream();
            try {
                Bitmap bitmap = BitmapManager.instance().decodeStream(in);
                if (bitmap != null) {
                    artwork = new BitmapDrawable(bitmap);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // On failure null is returned and nothing is cached, so the next call tries again.
            Log.e(TAG, "getCachedArtwork " + url, e);
        }

        if (artwork != null) {
            synchronized (sCache) {
                sCache.put(url, new SoftReference<Drawable>(artwork));
            }
        }
        return artwork;
    }
}
