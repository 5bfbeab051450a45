/*
 * Walks the LAN setup from the app's launch. The start screen's Wi-Fi button opens
 * LocalSettingsActivity, and a search fills its device list. Tapping a camera asks for the admin
 * login through AuthAdminDialog, and an accepted login shows the settings fragment with the
 * camera's values. Every dialog is its own activity, so helpers take the started intent, show that
 * activity, fill it in and hand its result back with AppDriver.returnTo. Changes are checked in
 * the shared Store, and the last two tests also call LocalSetting directly with a listener that
 * records each callback's arguments.
 */
package com.garsarix.RamiliBaby;

import static com.garsarix.RamiliBaby.AppDriver.click;
import static com.garsarix.RamiliBaby.AppDriver.nextIntent;
import static com.garsarix.RamiliBaby.AppDriver.type;
import static com.garsarix.RamiliBaby.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.garsarix.RamiliBaby.Helpers.SPHelper;
import com.garsarix.RamiliBaby.Model.RamiliAdminCredentials;
import com.garsarix.RamiliBaby.Settings.LocalSettings.AuthAdminDialog;
import com.garsarix.RamiliBaby.Settings.LocalSettings.LocalSettingsActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ipc.sdk.connection.LocalSetting;
import ipc.sdk.connection.LocalSettingInterface;

import standin.StandIns;
import standin.Store;

/**
 * Setting a camera up on the LAN, from the start screen, against the LAN stand-in.
 */
@RunWith(AppTestRunner.class)
public class LanSetupTest {
    /**
     * Shared by the class and read to see what the setup wrote to each camera.
     */
    private static Store store;

    @BeforeClass
    public static void startStandIns() {
        store = StandIns.start();
    }

    /** The start screen's Wi-Fi button, the camera search, and the camera chosen. */
    private static Activity chooseCamera(String serial) {
        Activity start = AppDriver.next(AppDriver.launch(), 3000);
        click(start, R.id.btn_wi_fi);
        Activity lan = AppDriver.next(start, 3000);
        assertEquals(LocalSettingsActivity.class, lan.getClass());
        ListView cameras = lan.findViewById(R.id.f_device_list).findViewById(R.id.listView);
        // The list stays hidden until the search ends, and three cameras answer it. The loop taps
        // the one with the wanted serial, or none if no sn matches.
        assertTrue(waitUntil(() -> cameras.getVisibility() == View.VISIBLE, 10000));
        assertEquals(3, cameras.getCount());
        for (int i = 0; i < cameras.getCount(); i++) {
            if (serial.equals(((ipc.sdk.connection.LocalAttribute) cameras.getItemAtPosition(i)).sn))
                shadowOf(cameras).performItemClick(i);
        }
        return lan;
    }

    /** Answers the admin login dialog that the screen opened. */
    private static void logIn(Activity lan, String user, String password) {
        // The screen starts the dialog, so the test waits for its intent rather than its view.
        Intent request = nextIntent(lan, 8000);
        assertEquals(AuthAdminDialog.class.getName(), request.getComponent().getClassName());
        Activity dialog = AppDriver.show(request);
        type(dialog, R.id.edit_username, user);
        type(dialog, R.id.edit_password, password);
        click(dialog, R.id.btn_ok);
        // returnTo delivers the dialog's result to the screen that asked for it, which then tries
        // the login.
        AppDriver.returnTo(lan, request, dialog);
    }

    /**
     * True only when the settings fragment is shown and its loading layer is gone, that is, when
     * the camera's values have arrived.
     */
    private static boolean settingsShown(Activity lan) {
        View settings = lan.findViewById(R.id.f_device_settings);
        return settings.isShown() && settings.findViewById(R.id.layout_loading).getVisibility() != View.VISIBLE;
    }

    @Test
    public void searchFindsTheCamerasAndTheAdminLoginIsAskedUntilRightThenSaved() {
        Activity lan = chooseCamera("RB0006F");
        // A wrong password makes the screen start the dialog again, so the second logIn finds a
        // fresh intent.
        logIn(lan, "admin", "wrong");
        logIn(lan, "admin", "1234");
        assertTrue(waitUntil(() -> settingsShown(lan), 15000));
        assertEquals("RB0006F", ((TextView) lan.findViewById(R.id.txt_activity_title)).getText().toString());
        assertEquals("HomeNet", ((TextView) lan.findViewById(R.id.txt_wifi)).getText().toString());
        List<RamiliAdminCredentials> saved = SPHelper.loadAdminCredentials(lan);
        // indexOf searches with an object built from the serial alone, so the lookup expects
        // equals to match on the serial.
        assertEquals("1234", saved.get(saved.indexOf(new RamiliAdminCredentials("RB0006F"))).getCredentials().getPassword());

        // The saved login is used the next time, without the dialog.
        lan.onBackPressed();
        assertTrue(waitUntil(() -> lan.findViewById(R.id.f_device_list).isShown(), 3000));
        ListView cameras = lan.findViewById(R.id.f_device_list).findViewById(R.id.listView);
        for (int i = 0; i < cameras.getCount(); i++) {
            if ("RB0006F".equals(((ipc.sdk.connection.LocalAttribute) cameras.getItemAtPosition(i)).sn))
                shadowOf(cameras).performItemClick(i);
        }
        assertTrue(waitUntil(() -> settingsShown(lan), 15000));
        // No dialog intent was queued, so the saved password opened the settings.
        assertNull(shadowOf(lan).getNextStartedActivity());
    }

    @Test
    public void flipAndWiFiChangeTheCamera() {
        Store.Camera nook = store.camera("RB0014P");
        Activity lan = chooseCamera("RB0014P");
        logIn(lan, "admin", "nook-pass");
        assertTrue(waitUntil(() -> settingsShown(lan), 15000));
        CheckBox flip = lan.findViewById(R.id.f_device_settings).findViewById(R.id.cb_flip_video);
        assertFalse(flip.isChecked());
        flip.performClick();
        // A checked flip box is stored on the camera as "2".
        assertTrue(waitUntil(() -> "2".equals(nook.config.get("CONFIG_VIDEO_MFLIP")) && settingsShown(lan), 15000));
        assertTrue(flip.isChecked());

        click(lan, R.id.layout_wifi);
        ListView networks = lan.findViewById(R.id.f_wifi_settings).findViewById(R.id.listView);
        // The Wi-Fi row opens the network list, filled by a scan through the camera; three
        // networks come back.
        assertTrue(waitUntil(() -> networks.getVisibility() == View.VISIBLE && networks.getCount() > 0, 10000));
        assertEquals(3, networks.getCount());
        // populateItems creates the row views, which Robolectric does not lay out on its own, so
        // the rows' children can be read.
        shadowOf(networks).populateItems();
        assertEquals(View.VISIBLE, networks.getChildAt(0).findViewById(R.id.img_checked).getVisibility());
        assertEquals("Neighbours", ((TextView) networks.getChildAt(2).findViewById(R.id.text_ssid)).getText().toString());
        // The key holds & and <, which the camera must store exactly as typed.
        join(lan, networks, 2, "over&the<fence");
        assertEquals("over&the<fence", nook.config.get("CONFIG_WIFI_SECURITY_PASSWORD"));
        assertEquals("WPA-PSK", nook.config.get("CONFIG_WIFI_SECURITY_OPTION"));

        // An open network is joined with no password.
        click(lan, R.id.layout_wifi);
        assertTrue(waitUntil(() -> networks.isShown() && networks.getCount() > 0, 10000));
        // Position 1 is joined with an empty key and stored with security option NONE.
        join(lan, networks, 1, "");
        assertEquals("GuestNet", nook.config.get("CONFIG_WIFI_SSID"));
        assertEquals("NONE", nook.config.get("CONFIG_WIFI_SECURITY_OPTION"));
    }

    /** Chooses a scanned network, answers the password dialog and waits until it is shown. */
    private static void join(Activity lan, ListView networks, int position, String key) {
        // The SSID is read before the tap so the wait can compare it with the shown network name.
        String ssid = ((ipc.sdk.connection.WlanConfigInfo) networks.getItemAtPosition(position)).essid;
        shadowOf(networks).performItemClick(position);
        Intent request = nextIntent(lan, 3000);
        Activity password = AppDriver.show(request);
        type(password, R.id.edit_password, key);
        click(password, R.id.btn_ok);
        AppDriver.returnTo(lan, request, password);
        // The join counts as done only when the settings show the new network and have finished
        // reloading; 20000 ms bounds the wait.
        assertTrue(waitUntil(() -> ssid.equals(((TextView) lan.findViewById(R.id.txt_wifi)).getText().toString()) && settingsShown(lan), 20000));
    }

    @Test
    public void changedAdminCredentialsReplaceTheOldOnes() {
        Activity lan = chooseCamera("RB0003C");
        logIn(lan, "admin", "admin");
        assertTrue(waitUntil(() -> settingsShown(lan), 15000));
        click(lan, R.id.layout_credentials);
        Intent request = nextIntent(lan, 3000);
        Activity dialog = AppDriver.show(request);
        type(dialog, R.id.edit_username, "keeper");
        type(dialog, R.id.edit_password, "new-secret");
        type(dialog, R.id.edit_confirm, "new-secret");
        // A password changed after its confirmation is not taken.
        type(dialog, R.id.edit_password, "new-secrets");
        click(dialog, R.id.btn_ok);
        // The mismatch keeps the dialog open, because OK does not finish it.
        assertFalse(dialog.isFinishing());
        type(dialog, R.id.edit_password, "new-secret");
        click(dialog, R.id.btn_ok);
        // With matching fields the dialog finishes. Its result reaches the screen, which sends the
        // change and shows the success toast.
        AppDriver.returnTo(lan, request, dialog);
        assertTrue(waitUntil(() -> lan.getString(R.string.set_auth_success).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("keeper", store.camera("RB0003C").config.get("admin.name"));

        // The old login no longer opens the camera's settings.
        List<Object[]> results = new ArrayList<>();
        // A fresh LocalSetting with a recording listener checks the camera directly. The second
        // recorded argument is false when the login is refused.
        LocalSetting setting = new LocalSetting(lan);
        setting.setLocalSettingInterface(AppDriver.recorder(LocalSettingInterface.class, results));
        setting.authenAdminInfo("RB0003C", "admin", "admin", 1);
        assertEquals(false, results.get(0)[1]);
    }

    @Test
    public void localSettingRefusesEmptyArgumentsAndReportsSilence() {
        List<Object[]> results = new ArrayList<>();
        // Each of the first four calls is refused at once: an empty serial, an empty list of keys
        // to read, one key with no value, and a null user. Together they take under 500 ms.
        LocalSetting setting = new LocalSetting(AppDriver.launch());
        setting.setLocalSettingInterface(AppDriver.recorder(LocalSettingInterface.class, results));
        long begin = System.currentTimeMillis();
        setting.authenAdminInfo("", "admin", "admin", 1);
        setting.getGeneralConfig("RB0014P", "admin", "nook-pass", new ArrayList<>(), 1);
        setting.setGeneralConfig("RB0014P", "admin", "nook-pass", Arrays.asList("CONFIG_VIDEO_MFLIP"), new ArrayList<>(), 1);
        setting.searchWifi("RB0014P", null, "nook-pass", 1);
        assertTrue(System.currentTimeMillis() - begin < 500);
        // No camera has this serial number: nothing answers within the timeout.
        setting.authenAdminInfo("RB9999Z", "admin", "admin", 1);
        // At least 1000 ms since begin shows that the unknown serial was waited for rather than
        // refused.
        assertTrue(System.currentTimeMillis() - begin >= 1000);
        // Refused and unanswered calls alike report through the listener, five callbacks in all,
        // each with false.
        assertEquals(5, results.size());
        for (Object[] result : results)
            assertEquals(false, result[1]);
    }
}
