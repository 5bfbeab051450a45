/*
 * Keeps decoded bitmaps in memory by path and evicts the least recently used ones once their total
 * bytes pass an eighth of the heap limit.
 */
package com.garsarix.RamiliBaby.Gallery.Utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of decoded gallery bitmaps, by file path, sized to an eighth of the heap.
 */
public class ImageCache extends LruCache<String, Bitmap> {

    public ImageCache() {
        super((int) (Runtime.getRuntime().maxMemory() / 8));
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // Weighs entries in bytes to match the byte limit; a 512 x 512 ARGB_8888 bitmap counts
        // 1,048,576.
        return bitmap.getByteCount();
    }
}
