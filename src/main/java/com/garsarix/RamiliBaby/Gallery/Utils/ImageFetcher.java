package com.garsarix.RamiliBaby.Gallery.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.garsarix.RamiliBaby.R;

/**
 * Loads local files. Images are sampled down to the target size; videos become a thumbnail with a
 * centered play icon.
 */
public class ImageFetcher extends ImageResizer {
    private static final String TAG = "ImageFetcher";

    /**
     * Initialize providing a single target image size (used for both width and height);
     *
     * @param context
     * @param imageSize
     */
    public ImageFetcher(Context context, int imageSize) {
        super(context, imageSize);
    }

    /**
     * Initialize providing a target image width and height for the processing images.
     *
     * @param context
     * @param imageWidth
     * @param imageHeight
     */
    public ImageFetcher(Context context, int imageWidth, int imageHeight) {
        super(context, imageWidth, imageHeight);
    }

    /**
     * Loads the bitmap for a local file. For videos a thumbnail with a play icon
     * drawn in its center is built.
     *
     * @param data The path of the image or video file
     * @return The resized bitmap
     */
    private Bitmap processBitmap(String data) {

        final Bitmap bmp;

        // Any path containing ".mp4" anywhere is treated as video, not only as a suffix.
        if(data.contains(".mp4")){

            Bitmap b = ThumbnailUtils.createVideoThumbnail(data, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);

            // A null thumbnail means no frame could be read. A blank bitmap of the target size is
            // used so the play icon is still drawn.
            if(b == null)
            {
                b = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
            }
            else
            {
                b = Bitmap.createScaledBitmap(b, mImageWidth, mImageHeight, true);
            }

            Bitmap playButton = BitmapFactory.decodeResource(mResources, R.drawable.ic_action_play);
            // Drawing goes onto a new mutable bitmap, because a Canvas needs one and the scaled
            // bitmap may not be mutable.
            Bitmap workingBitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), b.getConfig());
            // Centers the icon. For example, a 400 px wide thumbnail and a 64 px icon give x = 200
            // - 32 = 168.
            int xPos = (b.getWidth() / 2) - (playButton.getWidth() / 2);
            int yPos = (b.getHeight() / 2) - (playButton.getHeight() / 2);

            Canvas canvas = new Canvas(workingBitmap);
            canvas.drawBitmap(b, new Matrix(), null);
            canvas.drawBitmap(playButton, xPos, yPos, null);

            bmp = workingBitmap;
            // The sources are recycled only after being drawn into workingBitmap.
            b.recycle();
            playButton.recycle();
        }
        else{
            bmp =decodeSampledBitmapFromFile(data, mImageWidth, mImageHeight, getImageCache());
        }

        return bmp;
    }

    /**
     * Called when the processing is complete and the final bitmap should be returned.
     *
     * @param data The path of the image or video file
     * @return The final bitmap
     */
    @Override
    protected Bitmap processBitmap(Object data) {
        // String.valueOf turns a null key into the path "null".
        return processBitmap(String.valueOf(data));
    }
}
