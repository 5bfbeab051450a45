package com.garsarix.RamiliBaby;

import static com.garsarix.RamiliBaby.AppDriver.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ipc.sdk.connection.CamConnection;
import ipc.sdk.connection.CamConnectionInterface;
import ipc.sdk.connection.DeviceInfo;
import ipc.sdk.connection.LocalSetting;
import ipc.sdk.connection.LocalSettingInterface;
import ipc.sdk.connection.TermDevice;
import ipc.sdk.connection.TermDeviceInterface;
import ipc.sdk.connection.WifiConfigInfo;
import ipc.sdk.sip.SipLayer;
import standin.StandIns;
import standin.Store;

/**
 * The SDK's calls that no screen makes, against the stand-ins, through the app's own objects.
 */
@RunWith(AppTestRunner.class)
public class SdkCallsTest {
    /**
     * Shared by every test in the class because it is set once in startStandIns; tests read it to
     * check what an SDK call changed and write it to force cases such as an offline camera.
     */
    private static Store store;
    /**
     * Callbacks in arrival order, each as {name, arguments...}; every access is synchronized on
     * the list itself because answer reads it while the recorder may be adding to it from another
     * thread.
     */
    private final List<Object[]> calls = new ArrayList<>();

    @BeforeClass
    public static void startStandIns() {
        store = StandIns.start();
    }

    /** Runs the call and gives back the callback it led to, as {name, arguments...}. */
    private Object[] answer(Runnable call) {
        // The size taken before the call marks where its callback will land, so callbacks recorded
        // by earlier calls are skipped.
        int before;
        synchronized (calls) {
            before = calls.size();
        }
        call.run();
        // Polls until at least one callback past the mark has been recorded; if none arrives
        // within the limit of 8000 given to waitUntil, assertTrue fails the test.
        assertTrue(waitUntil(() -> {
            synchronized (calls) {
                return calls.size() > before;
            }
        }, 8000));
        synchronized (calls) {
            // Returns the first new callback, not the latest, so a call that leads to several
            // callbacks is judged by its first one.
            return calls.get(before);
        }
    }

    /**
     * Only packs its arguments into an array, so expected callbacks read like recorded ones:
     * call("onGetTermFramesizeSuccess", "1") equals {"onGetTermFramesizeSuccess", "1"}.
     */
    private static Object[] call(Object... nameAndArguments) {
        return nameAndArguments;
    }

    @Test
    public void termDeviceReadsAndSetsTheCamerasPictureAndChecksItsArguments() {
        // The live view is opened first because the TermDevice used below is the one the app
        // itself holds, reached through the screen's Application.
        Activity camera = LiveViewTest.liveView("fay", "fay-pass", "RB0015Q");
        TermDevice device = ((RamiliBabyApp) camera.getApplication()).getTermDevice();
        // Points the device's callbacks at the recorder, which appends them to calls for answer to
        // read.
        device.setTermDeviceInterface(AppDriver.recorder(TermDeviceInterface.class, calls));

        assertArrayEquals(call("onGetTermPTZAbilitySuccess", "top,bottom,left,right,SetAsPreset,GotoPreset"), answer(() -> device.getPTZAbility(3)));
        assertEquals("onSetTermFramesizeSuccess", answer(() -> device.setFrameSize(TermDevice.FRAMESIZE_VGA, 3))[0]);
        assertArrayEquals(call("onGetTermFramesizeSuccess", "1"), answer(() -> device.getFrameSize(3)));
        // Sets the rate to 20, then the next call with FRAMERATE_SET_STEP adds 1, which is why the
        // read-back below expects "21".
        assertEquals("onSetTermFramerateSuccess", answer(() -> device.setFramerate(TermDevice.FRAMERATE_SET_VALUE, 20, 3))[0]);
        assertEquals("onSetTermFramerateSuccess", answer(() -> device.setFramerate(TermDevice.FRAMERATE_SET_STEP, 1, 3))[0]);
        assertArrayEquals(call("onGetTermFramerateSuccess", "21"), answer(() -> device.getFramerate(3)));
        // Quality is set to 4 and then stepped by -1, so the read-back expects "3".
        assertEquals("onSetTermImageQualitySuccess", answer(() -> device.setImageQuality(TermDevice.IMAGE_QUALITY_SET_VALUE, 4, 3))[0]);
        assertEquals("onSetTermImageQualitySuccess", answer(() -> device.setImageQuality(TermDevice.IMAGE_QUALITY_SET_STEP, -1, 3))[0]);
        assertArrayEquals(call("onGetTermImageQualitySuccess", "3"), answer(() -> device.getImageQuality(3)));
        assertEquals("onSetTermBitrateSuccess", answer(() -> device.setBitrate(512, 3))[0]);
        assertArrayEquals(call("onGetTermBitrateSuccess", "512"), answer(() -> device.getBitrate(3)));
        // The three values come back joined as R=2#Q=5#B=128, in the order they were passed.
        assertEquals("onSetTermVisualEffectSuccess", answer(() -> device.setVisualEffect(2, 5, 128, 3))[0]);
        assertArrayEquals(call("onGetTermVisualEffectSuccess", "R=2#Q=5#B=128"), answer(() -> device.getVisualEffect(3)));
        // Keys and values travel as parallel lists; the key set here is read back with the same
        // one-element key list.
        assertEquals("onSetTermGeneralConfigSuccess", answer(() -> device.setGeneralConfig(
                Arrays.asList("CONFIG_MOTION_SENSITIVITY"), Arrays.asList("70"), 3))[0]);
        assertArrayEquals(call("onGetTermGeneralConfigSuccess", Arrays.asList("70")),
                answer(() -> device.getGeneralConfig(Arrays.asList("CONFIG_MOTION_SENSITIVITY"), 3)));

        // Arguments out of range are refused before anything is sent.
        assertArrayEquals(call("onSetTermFramesizeFail", 1), answer(() -> device.setFrameSize(4, 3)));
        // A step of 2 is refused though a step of 1 passed above, and quality 6 is refused where 4
        // passed.
        assertArrayEquals(call("onSetTermFramerateFail", 1), answer(() -> device.setFramerate(TermDevice.FRAMERATE_SET_STEP, 2, 3)));
        assertArrayEquals(call("onSetTermImageQualityFail", 1), answer(() -> device.setImageQuality(TermDevice.IMAGE_QUALITY_SET_VALUE, 6, 3)));
        // A bitrate of 100 is refused where 512 was accepted.
        assertArrayEquals(call("onSetTermBitrateFail", 1), answer(() -> device.setBitrate(100, 3)));
        assertArrayEquals(call("onSetTermVisualEffectFail", 1), answer(() -> device.setVisualEffect(1, 0, 128, 3)));
        // "spin" is not a known PTZ command, and preset number 129 is refused.
        assertArrayEquals(call("onOperateTermPTZFail", 1), answer(() -> device.operatePTZ("spin", 1, 3)));
        assertArrayEquals(call("onOperateTermPTZFail", 1), answer(() -> device.operatePTZ(TermDevice.PAN_GOTO_PRESET, 129, 3)));
        // An empty key list is refused, and so is a key list whose length differs from its value
        // list (one key, two values).
        assertArrayEquals(call("onGetTermGeneralConfigFail", 1), answer(() -> device.getGeneralConfig(Collections.emptyList(), 3)));
        assertArrayEquals(call("onSetTermGeneralConfigFail", 1), answer(() -> device.setGeneralConfig(
                Arrays.asList("CONFIG_AUDIO_ENABLE"), Arrays.asList("yes", "no"), 3)));

        // A camera that does not answer times out.
        store.camera("RB0015Q").online = false;
        // The finally puts the camera back online even when an assertion fails, because the Store
        // is shared with the other tests, which open RB0015Q again.
        try {
            long begin = System.currentTimeMillis();
            // With the last argument set to 1 the failure must take at least a second, which ties
            // that argument to the wait; the fail code here is -1, not the 1 used for refused
            // arguments.
            assertArrayEquals(call("onGetTermFramerateFail", -1), answer(() -> device.getFramerate(1)));
            assertTrue(System.currentTimeMillis() - begin >= 1000);
            assertArrayEquals(call("onSetTermBitrateFail", -1), answer(() -> device.setBitrate(256, 1)));
        } finally {
            store.camera("RB0015Q").online = true;
        }
    }

    @Test
    public void camConnectionQueriesAndChangesTheAccount() {
        Activity camera = LiveViewTest.liveView("fay", "fay-pass", "RB0015Q");
        // The CamConnection is likewise the app's own, taken after the live view signed fay in.
        CamConnection connection = ((RamiliBabyApp) camera.getApplication()).getCamConnection();
        connection.setCamConnectionInterface(AppDriver.recorder(CamConnectionInterface.class, calls));

        // The DeviceInfo arrives as the callback's first argument, hence the casts of info[1].
        Object[] info = answer(() -> connection.queryDeviceInfo("RB0015Q", 5));
        assertEquals("onQueryDeviceInfoSuccess", info[0]);
        assertEquals("ipc-a2", ((DeviceInfo) info[1]).model);
        assertEquals("1.3.1", ((DeviceInfo) info[1]).currentVersion);
        // The name carries non-ASCII characters, and the Store check after it shows they reach the
        // account service unchanged.
        assertEquals("onConfigureDeviceInfoSuccess", answer(() -> connection.configDeviceInfo("RB0015Q", "Loft bed \u9601\u697c", 5))[0]);
        assertEquals("Loft bed \u9601\u697c", store.camera("RB0015Q").name);

        assertArrayEquals(call("onModifyLoginInfoFail", -1), answer(() -> connection.modifyLoginInfo("not-it", "fay-new", "fay@new.example", 5)));
        assertArrayEquals(call("onModifyLoginInfoFail", 1), answer(() -> connection.modifyLoginInfo("fay-pass", "", "fay@new.example", 5)));
        // The valid change comes last, so the Store afterwards holds fay-new.
        assertEquals("onModifyLoginInfoSuccess", answer(() -> connection.modifyLoginInfo("fay-pass", "fay-new", "fay@new.example", 5))[0]);
        assertEquals("fay-new", store.users.get("fay").password);

        // A camera's serial and code reset its account's login.
        assertArrayEquals(call("onResetLoginInfoFail", -1), answer(() -> connection.resetLoginInfo("RB0015Q", "WRONG", "fay-pass", "fay@mail.example", 5)));
        // Success names the account the camera belongs to, and the reset sets the password back to
        // fay-pass, which the other tests log in with.
        assertArrayEquals(call("onResetLoginInfoSuccess", "fay"), answer(() -> connection.resetLoginInfo("RB0015Q", "CODE15Q", "fay-pass", "fay@mail.example", 5)));
        assertEquals("fay-pass", store.users.get("fay").password);
    }

    @Test
    public void localSettingReadsAndSetsTheCamerasSystem() {
        // LocalSetting is built on the launched app's context rather than taken from the app, and
        // is handed the camera's own user and password on every call instead of an account
        // session.
        LocalSetting setting = new LocalSetting(AppDriver.launch());
        setting.setLocalSettingInterface(AppDriver.recorder(LocalSettingInterface.class, calls));
        String serial = "RB0006F", user = "admin", password = "1234";
        // Only the fields under test are filled in; the rest of each WifiConfigInfo keeps its
        // defaults.
        WifiConfigInfo ethernet = new WifiConfigInfo();
        ethernet.ipStatic = "1";
        ethernet.ipAddr = "192.0.2.50";
        WifiConfigInfo wifi = new WifiConfigInfo();
        wifi.enable = "1";
        wifi.essid = "GuestNet";

        // Each Finished callback carries a success flag first; getters add the value read, so the
        // time just set comes back identical.
        assertArrayEquals(call("onSetTimeFinished", true), answer(() -> setting.setTime(serial, user, password, "2026-12-15 08:00:00", 1)));
        assertArrayEquals(call("onGetTimeFinished", true, "2026-12-15 08:00:00"), answer(() -> setting.getTime(serial, user, password, 1)));
        assertArrayEquals(call("onSetEthernetConfigFinished", true), answer(() -> setting.setEthernetConfig(serial, user, password, ethernet, 1)));
        // The config read back sits at index 2, after the callback name and the success flag.
        Object[] readEthernet = answer(() -> setting.getEthernetConfig(serial, user, password, 1));
        assertEquals("192.0.2.50", ((WifiConfigInfo) readEthernet[2]).ipAddr);
        assertArrayEquals(call("onSetWifiConfigFinished", true), answer(() -> setting.setWifiConfig(serial, user, password, wifi, 1)));
        Object[] readWifi = answer(() -> setting.getWifiConfig(serial, user, password, 1));
        assertEquals("GuestNet", ((WifiConfigInfo) readWifi[2]).essid);
        // Restore runs after the Wi-Fi change so the Store can show its effect: the essid GuestNet
        // written just before is gone.
        assertArrayEquals(call("onRestoreConfigFinished", true), answer(() -> setting.restoreConfig(serial, user, password, 1)));
        assertEquals(null, store.camera(serial).config.get("wifi.essid"));
        assertArrayEquals(call("onRestartSystemFinished", true), answer(() -> setting.restartSystem(serial, user, password, 1)));
        assertArrayEquals(call("onRestartHttpFinished", true), answer(() -> setting.restartHttp(serial, user, password, 1)));
        assertArrayEquals(call("onRestartVideoServiceFinished", true), answer(() -> setting.restartVideoService(serial, user, password, 1)));
        assertArrayEquals(call("onRestartSnapshotFinished", true), answer(() -> setting.restartSnapshot(serial, user, password, 1)));
        assertArrayEquals(call("onFormatMemoryCardFinished", true), answer(() -> setting.formatMemoryCard(serial, user, password, 1)));
        // The Store records the video-service restart under "restart video", and the later
        // restarts and the card format leave it at "1".
        assertEquals("1", store.camera(serial).config.get("restart video"));
        // A wrong password gives a false flag and a null time rather than a thrown error.
        assertArrayEquals(call("onGetTimeFinished", false, null), answer(() -> setting.getTime(serial, user, "wrong", 1)));
    }

    @Test
    public void sipLayerParsesItsSampleSdp() throws Exception {
        // Creates the layer on loopback port 25999; deinit in the finally runs even when sdpParser
        // throws, and the test passes as long as sdpParser returns without an exception.
        SipLayer layer = new SipLayer("tester", "127.0.0.1", 25999);
        try {
            layer.sdpParser();
        } finally {
            layer.deinit();
        }
    }
}
