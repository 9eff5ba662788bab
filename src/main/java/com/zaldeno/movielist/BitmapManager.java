package com.zaldeno.movielist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.WeakHashMap;

/**
 * Tells which threads may decode bitmaps: a thread whose decoding was cancelled gets null instead
 * of a bitmap, so an aborted thumbnail worker stops decoding.
 */
public class BitmapManager {
    private static BitmapManager sManager = null;
    /**
     * Weak keys, so an entry goes with its thread; a thread without an entry may decode.
     */
    private final WeakHashMap<Thread, Boolean> mThreadStatus = new WeakHashMap<Thread, Boolean>();

    public static synchronized BitmapManager instance() {
        if (sManager == null) {
            sManager = new BitmapManager();
        }
        return sManager;
    }

    public synchronized void allowThreadDecoding(Thread t) {
        mThreadStatus.put(t, Boolean.TRUE);
    }

    public synchronized void cancelThreadDecoding(Thread t) {
        mThreadStatus.put(t, Boolean.FALSE);
    }

    /**
     * Only the check is synchronized; a cancel during a running decode takes effect on the next
     * call.
     */
    public Bitmap decodeStream(InputStream in) {
        synchronized (this) {
            if (Boolean.FALSE.equals(mThreadStatus.get(Thread.currentThread()))) {
                return null;
            }
        }
        return BitmapFactory.decodeStream(in);
    }
}
