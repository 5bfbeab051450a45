/*
 * A cache hit is shown at once. A miss starts a new thread that waits out any pause, calls
 * processBitmap, caches the result and posts it to the main thread. Each view's tag holds the key
 * of its latest request, and a posted result is shown only while the tag still matches. Pausing
 * makes threads wait on mPauseWorkLock before decoding. Ending early also wakes paused threads so
 * that they return without work.
 */
package com.garsarix.RamiliBaby.Gallery.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * Loads bitmaps into ImageViews off the main thread. Subclasses say how a bitmap is made from its
 * data in processBitmap; results are kept in a memory cache, and a view that is given new data
 * drops the result of its old load.
 */
public abstract class ImageWorker {
    private static final int FADE_IN_TIME = 200;

    protected Resources mResources;
    private ImageCache mImageCache = new ImageCache();
    private boolean mFadeInBitmap = true;
    /**
     * Read by loader threads outside the lock, so it is volatile.
     */
    private volatile boolean mExitTasksEarly = false;
    /**
     * Guarded by mPauseWorkLock.
     */
    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    protected ImageWorker(Context context) {
        mResources = context.getResources();
    }

    /**
     * Shows the cached bitmap for data at once, or starts loading it in the background.
     */
    public void loadImage(Object data, final ImageView imageView) {
        if (data == null || imageView == null)
            return;
        // The key is the data's string form, so two objects with the same toString share one cache
        // entry and one tag.
        final String key = String.valueOf(data);
        Bitmap cached = mImageCache.get(key);
        // The tag is set before the cache check, so a hit also cancels any load still pending for
        // this view.
        imageView.setTag(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // Each miss starts its own thread; two requests for one key each decode it and each puts
        // its result.
        new Thread("ImageWorker") {
            @Override
            public void run() {
                synchronized (mPauseWorkLock) {
                    // Waits while paused; an early exit ends the wait, and setPauseWork(false)
                    // wakes it through notifyAll.
                    while (mPauseWork && !mExitTasksEarly) {
                        try {
                            mPauseWorkLock.wait();
                        } catch (InterruptedException e) {
                            // An interrupted wait ends the load with no result.
                            return;
                        }
                    }
                }
                // Checked again after waking, so work ended during the pause decodes nothing.
                if (mExitTasksEarly)
                    return;
                // processBitmap receives the key string, not the original data object.
                final Bitmap bitmap = processBitmap(key);
                if (bitmap == null)
                    return;
                // Cached before posting, so even a result that is no longer shown serves the next
                // request for this key.
                mImageCache.put(key, bitmap);
                // Views may only be touched on the main thread, hence the post.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been given other data, or cancelled, meanwhile.
                        if (!mExitTasksEarly && key.equals(imageView.getTag()))
                            setImageBitmap(imageView, bitmap);
                    }
                });
            }
        }.start();
    }

    private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        // Fades from transparent to the bitmap over FADE_IN_TIME ms; cache hits in loadImage skip
        // this and appear at once.
        if (mFadeInBitmap) {
            TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                    new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(mResources, bitmap)});
            imageView.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /** Drops the pending load of the view, if any. */
    public static void cancelWork(ImageView imageView) {
        // With a null tag no posted result can match, since key.equals(null) is false.
        imageView.setTag(null);
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        // Unpausing wakes waiting threads, which then see the exit flag and return.
        setPauseWork(false);
    }

    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork)
                mPauseWorkLock.notifyAll();
        }
    }

    protected ImageCache getImageCache() {
        return mImageCache;
    }

    /** The cache lives in memory only, so there is nothing to write out. */
    public void flushCache() {
    }

    public void closeCache() {
        // Empties the memory cache; later loads decode again.
        mImageCache.evictAll();
    }

    /**
     * Makes the bitmap for data; runs on a background thread.
     */
    protected abstract Bitmap processBitmap(Object data);
}
