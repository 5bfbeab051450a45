/*
 * Shows one gallery image or video thumbnail in a fragment, loading it through an ImageFetcher
 * sized to the given value, and opens GalleryVideoActivity when a file whose path contains ".mp4"
 * is tapped. The path and size come from the two-argument constructor. They are kept in the saved
 * state bundle, so a fragment rebuilt by the system through the empty constructor reads them back
 * in onCreateView. The fetcher is created in onCreateView, and the lifecycle methods that use it
 * rely on that having run first.
 */
package com.garsarix.RamiliBaby.Gallery.UI;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garsarix.RamiliBaby.Gallery.Utils.ImageFetcher;
import com.garsarix.RamiliBaby.Gallery.Utils.ImageWorker;
import com.garsarix.RamiliBaby.R;

public class GalleryItemFragment extends Fragment {

    private static final String IMAGE_DATA_EXTRA = "extra_image_data";
    private static final String IMAGE_SIZE = "extra_image_size";
    private String _imageUrl;
    private int _size;
    private ImageView _imageView;
    /**
     * Opens the video player only for paths containing ".mp4"; taps on photos do nothing.
     */
    private ImageFetcher mImageFetcher;    private View.OnClickListener onPlayVideo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(_imageUrl.contains(".mp4")){
                Intent videoIntent = new Intent(getActivity(), GalleryVideoActivity.class);
                videoIntent.putExtra("path", _imageUrl);
                startActivityForResult(videoIntent, 0);
            }

        }
    };

    public GalleryItemFragment(){

    }

    public GalleryItemFragment(String imageUrl, int size) {
        _imageUrl = imageUrl;
        _size = size;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(IMAGE_DATA_EXTRA, _imageUrl);
        outState.putInt(IMAGE_SIZE, _size);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_gallery_item, container, false);

        // A non-null bundle means the fragment was rebuilt, so the saved values fill the fields
        // the empty constructor left unset.
        if(savedInstanceState != null){
            _imageUrl = savedInstanceState.getString(IMAGE_DATA_EXTRA);
            _size = savedInstanceState.getInt(IMAGE_SIZE);
        }

        if (v != null) {

            // This is actually a regular ImageView, the following line is ok.
            _imageView = (ImageView) v.findViewById(R.id.imageView);
            _imageView.setOnClickListener(onPlayVideo);

            mImageFetcher = new ImageFetcher(getActivity(), _size);
            mImageFetcher.setImageFadeIn(false);
            mImageFetcher.loadImage(_imageUrl, _imageView);

        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        mImageFetcher.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        mImageFetcher.setPauseWork(false);
        // Lets pending tasks finish early while paused and writes the cache out; onResume clears
        // the early-exit flag again.
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (_imageView != null) {
            // Cancel any pending image work
            ImageWorker.cancelWork(_imageView);
            _imageView.setImageDrawable(null);
        }

        mImageFetcher.closeCache();

    }
}
