/*
 * Lists the gallery folder's photo and video files and shows them as a grid of square thumbnails,
 * which open in the pager on a tap. The pager calls getGalleryFiles too, so both screens index the
 * same newest-first list, and a grid position handed to the activity is the pager position of the
 * same file. The host activity must implement GalleryFragmentEventListener. Thumbnails come from
 * an ImageFetcher made in onCreateView, and its cache is closed when the fragment is destroyed.
 */
package com.garsarix.RamiliBaby.Gallery.UI;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.garsarix.RamiliBaby.Gallery.Utils.ImageFetcher;
import com.garsarix.RamiliBaby.Helpers.Helper;
import com.garsarix.RamiliBaby.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Grid of the photos and videos in the gallery folder, newest first. Tapping one tells the
 * activity to show it in the pager.
 */
public class GalleryFragment extends Fragment {

    /**
     * Implemented by the host activity; itemIndex is a position in the list that getGalleryFiles
     * returns.
     */
    public interface GalleryFragmentEventListener {
        void onShowGalleryItem(int itemIndex);
    }

    private GalleryFragmentEventListener _listener;
    private ImageFetcher _imageFetcher;

    /**
     * The gallery's photos (.jpeg) and videos (.mp4), newest first. Names are timestamps, so a
     * later name is a newer file.
     */
    public static List<String> getGalleryFiles(Context context) {
        // listFiles gives null when the directory is missing or can't be read, and the result is
        // then an empty list.
        File[] files = Helper.getGalleryDirectory(context).listFiles();
        List<String> paths = new ArrayList<>();
        if (files == null)
            return paths;
        // Names are compared character by character, so newest-first holds only while names have
        // the same width: "9" would sort above "10". For example "b.jpeg" comes before "a.jpeg".
        Arrays.sort(files, Collections.reverseOrder(new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareTo(b.getName());
            }
        }));
        // Sorting happens before filtering, so skipped entries (directories, other extensions)
        // don't change the order of the kept ones. The extension check is case-sensitive, so
        // ".JPEG" is skipped.
        for (File file : files) {
            String name = file.getName();
            if (file.isFile() && (name.endsWith(".jpeg") || name.endsWith(".mp4")))
                paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException at attach time if the activity does not implement the
        // listener.
        _listener = (GalleryFragmentEventListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        // Thumbnail edge in pixels, used both as the fetcher's target size and as each cell's
        // square layout.
        final int size = getResources().getDimensionPixelSize(R.dimen.size_gallery_item);
        // The list is read once per view creation; files added later show up only when the view is
        // made again.
        final List<String> files = getGalleryFiles(getActivity());
        _imageFetcher = new ImageFetcher(getActivity(), size);

        GridView gridView = (GridView) view.findViewById(R.id.gridView);
        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return files.size();
            }

            @Override
            public Object getItem(int position) {
                return files.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The position doubles as the id, since the list doesn't change while this adapter
                // lives.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell keeps its scale type and size, and only its image is loaded
                // again.
                ImageView imageView = (ImageView) convertView;
                if (imageView == null) {
                    imageView = new ImageView(getActivity());
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setLayoutParams(new GridView.LayoutParams(size, size));
                }
                _imageFetcher.loadImage(files.get(position), imageView);
                return imageView;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position indexes the same list that the pager builds, so the pager opens on this
                // file.
                _listener.onShowGalleryItem(position);
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards the case where the view was never created, so no fetcher exists.
        if (_imageFetcher != null)
            _imageFetcher.closeCache();
    }
}
