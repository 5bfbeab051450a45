/*
 * Puts photos and a video into the app's gallery directory and opens the gallery from a playing
 * live view. It checks the grid's order and thumbnails, the full-screen pager, the intent that
 * plays a video, and the way back to the grid. The grid's items are the files' absolute paths,
 * listed in reverse of the order the test writes them. Mounted external storage is set before each
 * test.
 */
package com.garsarix.RamiliBaby;

import static com.garsarix.RamiliBaby.AppDriver.click;
import static com.garsarix.RamiliBaby.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.garsarix.RamiliBaby.Gallery.UI.GalleryItemFragment;
import com.garsarix.RamiliBaby.Gallery.UI.GalleryVideoActivity;
import com.garsarix.RamiliBaby.Helpers.Helper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandIns;

/**
 * The gallery of the live view, with photos and a video that the test puts in its folder.
 */
@RunWith(AppTestRunner.class)
public class GalleryTest {

    @BeforeClass
    public static void startStandIns() {
        // Started only so the live view can play; the returned Store is not needed here.
        StandIns.start();
    }

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Writes a real 40 by 30 JPEG so the gallery can decode a thumbnail. The stream is closed
     * before anything reads the file.
     */
    private static File photo(File folder, String name) throws Exception {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * The grid exists only after the click, so it is fetched once the wait sees it.
     */
    private static GridView openGallery(Activity camera) {
        click(camera, R.id.btn_gallery);
        assertTrue(waitUntil(() -> camera.findViewById(R.id.gridView) != null, 3000));
        return camera.findViewById(R.id.gridView);
    }

    @Test
    public void galleryShowsPhotosAndVideosNewestFirstAndPlaysVideos() throws Exception {
        File folder = Helper.getGalleryDirectory(RuntimeEnvironment.getApplication());
        File older = photo(folder, "2026-12-01 10-00-00.jpeg");
        // The video is a few bytes under an .mp4 name. Only its path matters, because the player
        // is checked by the path it receives.
        File video = new File(folder, "2026-12-02 10-00-00.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        File newer = photo(folder, "2026-12-03 10-00-00.jpeg");
        Activity camera = LiveViewTest.liveView("anna", "anna-pass", "RB0001A");
        GridView grid = openGallery(camera);
        assertEquals(3, grid.getCount());
        assertEquals(newer.getAbsolutePath(), grid.getItemAtPosition(0));
        assertEquals(video.getAbsolutePath(), grid.getItemAtPosition(1));
        assertEquals(older.getAbsolutePath(), grid.getItemAtPosition(2));

        // Robolectric lays out no children by itself, so populateItems makes the adapter create
        // them. Thumbnails arrive asynchronously, hence the wait for all three, the video's
        // included.
        shadowOf(grid).populateItems();
        assertTrue(waitUntil(() -> ((ImageView) grid.getChildAt(0)).getDrawable() != null
                && ((ImageView) grid.getChildAt(1)).getDrawable() != null && ((ImageView) grid.getChildAt(2)).getDrawable() != null, 5000));
        // Tapping position 1, the video, opens the pager on that item with the navigation bar
        // gone.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertTrue(waitUntil(() -> camera.findViewById(R.id.pager) != null, 3000));
        ViewPager pager = camera.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, camera.findViewById(R.id.layout_navigation).getVisibility());

        // Tapping the video plays it.
        assertTrue(waitUntil(() -> pager.getChildCount() > 0, 3000));
        // The pager also holds neighbouring pages as children. The one on screen is the page whose
        // left edge equals the pager's scroll offset.
        View shown = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX())
                shown = page;
        }
        shown.findViewById(R.id.imageView).performClick();
        // Tapping a video starts another activity; nextIntent waits up to 1000 ms for its intent.
        Intent play = AppDriver.nextIntent(camera, 1000);
        assertEquals(GalleryVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), play.getStringExtra("path"));
        // show builds the player from that intent so its VideoView's path can be read through the
        // shadow.
        Activity player = AppDriver.show(play);
        assertEquals(video.getAbsolutePath(), shadowOf((android.widget.VideoView) player.findViewById(R.id.videoView)).getVideoPath());

        // Swiping moves along the items; back returns to the grid.
        pager.setCurrentItem(2);
        assertEquals(2, pager.getCurrentItem());
        // Back while the pager shows closes it inside the same activity, restoring the grid and
        // the navigation bar.
        camera.onBackPressed();
        assertTrue(waitUntil(() -> camera.findViewById(R.id.gridView) != null && camera.findViewById(R.id.pager) == null, 3000));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.layout_navigation).getVisibility());
        // The pager's pages went with it.
        for (Fragment fragment : ((FragmentActivity) camera).getSupportFragmentManager().getFragments())
            assertFalse(fragment instanceof GalleryItemFragment);
    }

    @Test
    public void anEmptyGalleryShowsAnEmptyGrid() {
        Activity camera = LiveViewTest.liveView("anna", "anna-pass", "RB0001A");
        assertEquals(0, openGallery(camera).getCount());
    }
}
