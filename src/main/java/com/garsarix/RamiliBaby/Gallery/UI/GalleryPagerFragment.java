/*
 * Pages through the gallery's files one item at a time, using the grid's newest-first list so that
 * an index from the grid lands on the same file. The page is tracked as the user swipes and is
 * saved in the instance state, so after recreation the pager reopens on the last page seen rather
 * than on the index it was built with.
 */
package com.garsarix.RamiliBaby.Gallery.UI;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsarix.RamiliBaby.R;

import java.util.List;

/**
 * Shows the gallery's items one a page, starting at the item chosen in the grid.
 */
public class GalleryPagerFragment extends Fragment {

    private static final String CURRENT_ITEM = "current_item";
    private int _currentItem;

    public GalleryPagerFragment() {
    }

    /**
     * currentItem is a position in the list that getGalleryFiles returns.
     */
    public GalleryPagerFragment(int currentItem) {
        _currentItem = currentItem;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_ITEM, _currentItem);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A saved index takes precedence over the constructor's.
        if (savedInstanceState != null)
            _currentItem = savedInstanceState.getInt(CURRENT_ITEM);
        View view = inflater.inflate(R.layout.fragment_gallery_pager, container, false);

        final List<String> files = GalleryFragment.getGalleryFiles(getActivity());
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The longest screen side is passed to every item, so an item at this size fills the
        // screen in either orientation.
        final int size = Math.max(metrics.widthPixels, metrics.heightPixels);

        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        // FragmentStatePagerAdapter keeps only nearby pages as fragments and saves the state of
        // the rest. The child manager makes the pages belong to this fragment.
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return new GalleryItemFragment(files.get(position), size);
            }

            @Override
            public int getCount() {
                return files.size();
            }
        });
        // Set before the listener is added, so the first jump doesn't reach it; _currentItem
        // already holds that value.
        pager.setCurrentItem(_currentItem);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                _currentItem = position;
            }
        });
        return view;
    }
}
