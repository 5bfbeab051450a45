package com.garsarix.RamiliBaby;

import static com.garsarix.RamiliBaby.AppDriver.click;
import static com.garsarix.RamiliBaby.AppDriver.launch;
import static com.garsarix.RamiliBaby.AppDriver.next;
import static com.garsarix.RamiliBaby.AppDriver.nextIntent;
import static com.garsarix.RamiliBaby.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIns;
import standin.Store;

/**
 * Account jobs from the app's start against the account service stand-in.
 */
@RunWith(AppTestRunner.class)
public class AccountTest {
    private static Store store;

    @BeforeClass
    public static void startStandIns() {
        store = StandIns.start();
    }

    /**
     * Goes from launch to the sign-in screen, fills in both fields and submits, then returns the
     * screen that the sign-in starts within 3000 ms.
     */
    private static Activity signIn(String user, String password) {
        Activity signIn = next(launch(), 3000);
        click(signIn, R.id.btn_signin);
        signIn = next(signIn, 3000);
        type(signIn, R.id.edt_username, user);
        // With only a name typed and the password still empty, the sign-in button must stay
        // disabled.
        assertFalse(signIn.findViewById(R.id.btn_sign_in).isEnabled());
        type(signIn, R.id.edt_password, password);
        click(signIn, R.id.btn_sign_in);
        return next(signIn, 3000);
    }

    @Test
    public void signInOpensTutorialFirstAndCameraAfterIt() {
        // anna's first sign-in lands on the connection screen, which then opens the tutorial
        // within 8000 ms.
        Activity connection = signIn("anna", "anna-pass");
        assertEquals(ConnectionActivity.class, connection.getClass());
        Activity tutor = next(connection, 8000);
        assertEquals(TutorActivity.class, tutor.getClass());
        // Ticks the tutorial's checkbox before leaving through the top-right button.
        click(tutor, R.id.cb_tutor);
        click(tutor, R.id.btn_top_right);
        // Only the intent is checked; the camera screen is never shown here.
        assertEquals(CameraActivity.class.getName(), nextIntent(tutor, 1000).getComponent().getClassName());

        // Next start: the saved login goes straight to the camera, the tutorial is not shown again.
        Activity again = next(launch(), 3000);
        // Within the same test, the second launch goes straight to the connection screen, using
        // the login that the first run saved.
        assertEquals(ConnectionActivity.class, again.getClass());
        assertEquals(CameraActivity.class.getName(), nextIntent(again, 8000).getComponent().getClassName());
    }

    @Test
    public void anAccountWithNoCameraGoesToTheStartScreen() {
        Activity connection = signIn("ivy", "ivy-pass");
        // This account has no camera, so the connection screen sends the app to the start screen.
        assertEquals(StartActivity.class.getName(), nextIntent(connection, 8000).getComponent().getClassName());
        // The connection screen finishes itself, so it does not stay on the back stack.
        assertTrue(connection.isFinishing());
    }

    @Test
    public void wrongPasswordReturnsToSignInWithTheError() {
        Activity connection = signIn("anna", "not-her-password");
        // After a failed sign-in, the connection screen starts the sign-in screen again.
        Activity signIn = next(connection, 8000);
        assertEquals(SignInActivity.class, signIn.getClass());
        // dialogText waits for the newest dialog that is not a progress dialog.
        assertEquals(signIn.getString(R.string.error_invalid_name_or_password), AppDriver.dialogText());
        // The sign-in screen comes back with the user name still filled in.
        assertEquals("anna", ((TextView) signIn.findViewById(R.id.edt_username)).getText().toString());
    }

    @Test
    public void signUpBindsTheCameraAndLogsIn() {
        Activity signUp = next(launch(), 3000);
        click(signUp, R.id.btn_signup);
        signUp = next(signUp, 3000);
        // The serial number is typed in lower case; the check below finds "RB0003C" in the store,
        // so it was upper-cased along the way.
        type(signUp, R.id.edt_sn, "rb0003c");
        type(signUp, R.id.edt_vcode, "code3c");
        type(signUp, R.id.edt_username, "carl");
        type(signUp, R.id.edt_password, "carl-pass");
        // With every field but the e-mail filled in, the sign-up button must stay disabled.
        assertFalse(signUp.findViewById(R.id.btn_sign_up).isEnabled());
        type(signUp, R.id.edt_email, "carl@mail.example");
        click(signUp, R.id.btn_sign_up);
        Activity connection = next(signUp, 8000);
        assertEquals(ConnectionActivity.class, connection.getClass());
        assertEquals(TutorActivity.class.getName(), nextIntent(connection, 8000).getComponent().getClassName());
        assertTrue(store.users.get("carl").cameras.contains("RB0003C"));
    }

    @Test
    public void signUpWithAWrongCodeShowsTheError() {
        Activity start = next(launch(), 3000);
        click(start, R.id.btn_signup);
        Activity signUp = next(start, 3000);
        type(signUp, R.id.edt_sn, "RB0006F");
        type(signUp, R.id.edt_vcode, "WRONG");
        type(signUp, R.id.edt_username, "dora");
        type(signUp, R.id.edt_password, "dora-pass");
        type(signUp, R.id.edt_email, "dora@mail.example");
        click(signUp, R.id.btn_sign_up);
        // This error shows as a toast, not a dialog, so the toast text is polled until it matches.
        assertTrue(AppDriver.waitUntil(() -> signUp.getString(R.string.error_register_invalid_serial_no_or_ver_no)
                .equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())), 8000));
        // A rejected code must leave no account behind.
        assertFalse(store.users.containsKey("dora"));
    }

    @Test
    public void passwordRecoveryAnswersForKnownAndUnknownUsers() {
        Activity signIn = next(launch(), 3000);
        click(signIn, R.id.btn_signin);
        signIn = next(signIn, 3000);
        click(signIn, R.id.btn_forgot_pass);
        Activity recovery = next(signIn, 3000);
        // The recovery button stays disabled while the user name is empty.
        assertFalse(recovery.findViewById(R.id.btn_recover).isEnabled());
        type(recovery, R.id.edit_username, "boris");
        click(recovery, R.id.btn_recover);
        assertEquals(recovery.getString(R.string.tip_dialog_password_recovery), AppDriver.dialogText());

        // Clears the first dialog, so dialogText below waits for a new one instead of returning
        // the first answer again.
        ShadowAlertDialog.reset();
        type(recovery, R.id.edit_username, "nobody");
        click(recovery, R.id.btn_recover);
        // An unknown user gets the generic error text, not the recovery tip.
        assertEquals(recovery.getString(R.string.error_unknown), AppDriver.dialogText());
    }
}
