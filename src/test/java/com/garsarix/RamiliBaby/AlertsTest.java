package com.garsarix.RamiliBaby;

import static com.garsarix.RamiliBaby.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.garsarix.RamiliBaby.Custom.NotificationView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;
import ipc.sdk.push.PushApi;
import standin.StandIns;
import standin.Store;

/**
 * Push registration of the account's cameras and the motion alert banner.
 */
@RunWith(AppTestRunner.class)
public class AlertsTest {
    private static Store store;

    @BeforeClass
    public static void startStandIns() {
        store = StandIns.start();
    }

    /**
     * Relies on the screen's layout: the banner is the last child of the first view under the
     * content frame.
     */
    private static NotificationView banner(Activity screen) {
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return (NotificationView) root.getChildAt(root.getChildCount() - 1);
    }

    @Test
    public void liveViewRegistersTheAccountsCamerasForPush() {
        LiveViewTest.liveView("boris", "boris-pass", "RB0005E");
        // RB0004D is boris's other camera, not the one opened, so all of his cameras were tagged,
        // not just the shown one.
        assertTrue(JPushInterface.getTags().contains("RB0004D"));
        assertTrue(JPushInterface.getTags().contains("RB0005E"));
        assertTrue(StandIns.relay().relatedCameras.get("5f3a9c1e7b2d4e60a8c4d2f1").contains("RB0004D"));
    }

    @Test
    public void aMotionAlertShowsTheBannerOnTheScreenInFront() {
        Activity camera = LiveViewTest.liveView("anna", "anna-pass", "RB0001A");
        NotificationView banner = banner(camera);
        assertEquals(View.GONE, banner.getVisibility());
        // Builds the broadcast that a push would send: its category is the app's package, its
        // content is the message, and its extra is JSON that names the alerting camera.
        Intent push = new Intent(PushApi.PUSH_NOTIFICATION_RECEIVED).addCategory(camera.getPackageName())
                .putExtra(PushApi.PUSH_NOTIFICATION_CONTENT, "Motion detected")
                .putExtra(PushApi.PUSH_NOTIFICATION_EXTRA, "{\"req_cam_dev_no\":\"RB0002B\"}");
        camera.sendBroadcast(push);
        // The broadcast is delivered on the main looper, so the test waits while waitUntil runs
        // it.
        assertTrue(waitUntil(() -> banner.getVisibility() == View.VISIBLE, 3000));
        // The banner's first visible text is the motion_alert string with the camera's serial
        // number filled in.
        assertEquals(camera.getString(R.string.motion_alert, "RB0002B"), AppDriver.visibleTexts(banner).get(0));
        banner.performClick();
        // A click hides the banner as INVISIBLE, not GONE as it was before the first alert.
        assertEquals(View.INVISIBLE, banner.getVisibility());
    }

    @Test
    @SuppressWarnings("removal")
    public void aCrashBringsUpTheCrashReportDialog() throws Exception {
        Activity start = AppDriver.next(AppDriver.launch(), 3000);
        // Saved, so the finally block can put it back.
        SecurityManager previous = System.getSecurityManager();
        // The crash reporter ends the process after the dialog: here that would end the tests' JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // Turns the reporter off before the exit is refused, so the refused exit is not
                // itself reported.
                org.acra.ACRA.getErrorReporter().setEnabled(false);
                // Refusing the exit lets the test, and the tests that follow, go on in this JVM.
                throw new SecurityException("the tests' JVM stays");
            }

            // Every other permission check passes, so only exits are refused.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            // The exception escapes the thread uncaught, so it reaches the default handler that
            // the crash reporter installed.
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("crash for the report");
            });
            crashing.start();
            // Waits for the thread to die, so the handler has run before the test looks for the
            // dialog.
            crashing.join();
            Intent dialog = AppDriver.nextIntent(start, 5000);
            // Falls back to the application's started activities, for when the dialog was not
            // started from the start screen.
            if (dialog == null)
                dialog = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(org.acra.CrashReportDialog.class.getName(), dialog.getComponent().getClassName());
            AppDriver.show(dialog);
            // The shown crash activity builds its UI as an alert dialog; its title and texts are
            // read from there.
            android.app.AlertDialog shown = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(start.getString(R.string.crash_dialog_title), org.robolectric.Shadows.shadowOf(shown).getTitle().toString());
            java.util.List<String> texts = AppDriver.visibleTexts(shown.getWindow().getDecorView());
            assertTrue(texts.contains(start.getString(R.string.crash_dialog_text)));
            assertTrue(texts.contains(start.getString(R.string.crash_dialog_comment_prompt)));
        } finally {
            // Always runs, so a failed assertion cannot leave the exit-refusing manager in place.
            System.setSecurityManager(previous);
        }
    }
}
