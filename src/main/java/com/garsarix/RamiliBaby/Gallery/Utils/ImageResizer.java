/*
 * Adds to ImageWorker the target size that subclasses decode to, plus a static helper that decodes
 * a file in two passes. The first pass reads only the bounds, and the second decodes the pixels at
 * a sample size chosen from those bounds. Stepping down in whole powers of two keeps memory near
 * the target instead of the file's full resolution.
 */
package com.garsarix.RamiliBaby.Gallery.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An ImageWorker that decodes files sampled down to a target size.
 */
public abstract class ImageResizer extends ImageWorker {
    protected int mImageWidth;
    protected int mImageHeight;

    public ImageResizer(Context context, int imageWidth, int imageHeight) {
        super(context);
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    public ImageResizer(Context context, int imageSize) {
        this(context, imageSize, imageSize);
    }

    /**
     * Decodes the file at the largest power-of-two sample size that keeps it at least
     * reqWidth x reqHeight. A bitmap already in the cache under that path is returned as it is.
     */
    public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight, ImageCache cache) {
        if (cache != null) {
            // The cache is only read here; putting the result in is left to the caller.
            Bitmap cached = cache.get(filename);
            if (cached != null)
                return cached;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds pass fills outWidth and outHeight without allocating pixels. The flag must be
        // cleared before the second pass, or no bitmap comes back.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // BitmapFactory returns null for a file it can't decode.
        return BitmapFactory.decodeFile(filename, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // An image that is within the target on both sides is decoded at full size.
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            final int halfHeight = options.outHeight / 2;
            final int halfWidth = options.outWidth / 2;
            // Example: a 4000 x 3000 file with a 500 x 500 target has halves 2000 x 1500. The size
            // goes 1 to 2 (1000, 750) and then to 4, and 375 < 500 stops it, so the decode is 1000
            // x 750, still at least 500 on both sides.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
