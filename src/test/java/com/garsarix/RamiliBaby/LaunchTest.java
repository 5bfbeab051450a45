/*
 * Builds the app's first screens directly with Robolectric and checks where each one leads. The
 * splash chooses by whether a password is saved, and the start screen's buttons open their
 * screens. A camera screen without a session sends the user to log in. Each check reads the next
 * started intent from the activity's shadow.
 */
package com.garsarix.RamiliBaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.garsarix.RamiliBaby.Helpers.SPHelper;
import com.garsarix.RamiliBaby.Model.RamiliCredentials;
import com.garsarix.RamiliBaby.Settings.LocalSettings.LocalSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class LaunchTest {

    private static String launchedFrom(Activity activity) {
        // Each call takes one intent off the shadow's queue. If nothing was started, next is null
        // and the test fails here.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void withoutSavedPasswordSplashOpensStart() {
        // A saved user with a null password counts as no saved login.
        SPHelper.saveCredentials(RuntimeEnvironment.getApplication(), new RamiliCredentials("anna", null));
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(StartActivity.class.getName(), launchedFrom(splash));
    }

    @Test
    public void withSavedPasswordSplashOpensConnection() {
        SPHelper.saveCredentials(RuntimeEnvironment.getApplication(), new RamiliCredentials("anna", "secret"));
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(ConnectionActivity.class.getName(), launchedFrom(splash));
    }

    @Test
    public void startButtonsOpenTheirScreens() {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // launchedFrom consumes each button's intent, so the following assertion sees only the
        // next button's.
        start.findViewById(R.id.btn_signin).performClick();
        assertEquals(SignInActivity.class.getName(), launchedFrom(start));
        start.findViewById(R.id.btn_signup).performClick();
        assertEquals(SignUpActivity.class.getName(), launchedFrom(start));
        start.findViewById(R.id.btn_wi_fi).performClick();
        assertEquals(LocalSettingsActivity.class.getName(), launchedFrom(start));
    }

    @Test
    public void aCameraScreenWithoutASessionClosesForTheLogin() {
        Activity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // With no session, the camera screen starts ConnectionActivity and finishes itself.
        assertEquals(ConnectionActivity.class.getName(), launchedFrom(camera));
        assertTrue(camera.isFinishing());
        // The next camera screen keeps the one handler of SIP crashes that the first installed.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Robolectric.buildActivity(CameraActivity.class).setup();
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
    }
}
