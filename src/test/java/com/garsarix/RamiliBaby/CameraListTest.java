package com.garsarix.RamiliBaby;

import static com.garsarix.RamiliBaby.AppDriver.click;
import static com.garsarix.RamiliBaby.AppDriver.nextIntent;
import static com.garsarix.RamiliBaby.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsarix.RamiliBaby.Helpers.Helper;
import com.garsarix.RamiliBaby.Helpers.SPHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIns;
import standin.Store;

/**
 * The account's cameras from the live view: choosing another, removing one, logging out.
 */
@RunWith(AppTestRunner.class)
public class CameraListTest {
    private static Store store;

    @BeforeClass
    public static void startStandIns() {
        store = StandIns.start();
    }

    @Test
    public void choosingACameraFromTheListReopensTheLiveViewOnIt() {
        Activity camera = LiveViewTest.liveView("anna", "anna-pass", "RB0001A");
        click(camera, R.id.btn_select_camera);
        // The list shows the camera's last picture: the renderer's frame is drawn for it.
        LiveViewTest.player(camera).onDrawFrame(LiveViewTest.fakeGl(0xFF00FF00));
        // Drawing the frame saved the camera's picture file, which the list later shows.
        assertTrue(Helper.getDeviceScreenFile(camera, "RB0001A").length() > 0);
        Intent listIntent = nextIntent(camera, 3000);
        Activity list = AppDriver.show(listIntent);
        ListView cameras = list.findViewById(R.id.listView);
        // anna has two cameras; the count is polled because the list fills in asynchronously.
        assertTrue(waitUntil(() -> cameras.getCount() == 2, 8000));
        // Creates the list's child views, so getChildAt can reach the first row.
        shadowOf(cameras).populateItems();
        assertEquals("RB0001A", ((TextView) cameras.getChildAt(0).findViewById(R.id.txt_name)).getText().toString());
        // The first row's picture is a bitmap, the file saved above.
        assertTrue(((ImageView) cameras.getChildAt(0).findViewById(R.id.img_camera)).getDrawable() instanceof BitmapDrawable);

        shadowOf(cameras).performItemClick(1);
        // Picking a row finishes the list at once.
        assertTrue(list.isFinishing());
        AppDriver.returnTo(camera, listIntent, list);
        // The title changes as soon as the result arrives.
        assertEquals("RB0002B", ((TextView) camera.findViewById(R.id.txt_activity_title)).getText().toString());
        // The saved active camera and the visible player follow later, after reconnecting, hence
        // the long wait.
        assertTrue(waitUntil(() -> "RB0002B".equals(SPHelper.loadActiveDeviceNumber(camera))
                && LiveViewTest.player(camera).getView().getVisibility() == android.view.View.VISIBLE, 20000));
    }

    @Test
    public void removingACameraOpensTheNextOne() {
        Activity camera = LiveViewTest.liveView("erik", "erik-pass", "RB0009J");
        click(camera, R.id.btn_settings);
        // The delete button exists only after the settings panel has opened, so the test polls for
        // it.
        assertTrue(waitUntil(() -> camera.findViewById(R.id.btn_delete) != null, 3000));
        click(camera, R.id.btn_delete);
        assertTrue(waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(camera.getString(R.string.text_dialog_delete_camera),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming removes the camera on the service side; the store is polled until it is gone.
        assertTrue(waitUntil(() -> !store.users.get("erik").cameras.contains("RB0009J"), 15000));
        // With RB0009J gone, the live view switches to erik's other camera, RB0010K, and saves it
        // as active.
        assertTrue(waitUntil(() -> "RB0010K".equals(SPHelper.loadActiveDeviceNumber(camera))
                && LiveViewTest.player(camera).getView().getVisibility() == android.view.View.VISIBLE, 20000));
        assertEquals("RB0010K", ((TextView) camera.findViewById(R.id.txt_activity_title)).getText().toString());
    }

    @Test
    public void logOutReturnsToStartAndForgetsThePassword() {
        Activity camera = LiveViewTest.liveView("anna", "anna-pass", "RB0001A");
        click(camera, R.id.btn_settings);
        assertTrue(waitUntil(() -> camera.findViewById(R.id.btn_log_out).isShown(), 3000));
        click(camera, R.id.btn_log_out);
        assertEquals(StartActivity.class.getName(), nextIntent(camera, 1000).getComponent().getClassName());
        assertTrue(camera.isFinishing());
        // Logging out keeps the user name but drops the saved password.
        assertEquals("anna", SPHelper.loadCredentials(camera).getUsername());
        assertNull(SPHelper.loadCredentials(camera).getPassword());
        // The next start asks for sign-in again.
        assertEquals(StartActivity.class, AppDriver.next(AppDriver.launch(), 3000).getClass());
    }
}
