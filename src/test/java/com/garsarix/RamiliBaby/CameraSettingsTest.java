/*
 * Drives the camera screen's alarm and settings panels from a playing live view. Each change is
 * checked in the Store that StandIns.start() returns, whose Camera entries hold the config map the
 * app reads and writes. Panels fill only after a read from the camera, so every step waits until
 * the loading layout hides before it reads any control. Writes are checked at both ends: the
 * config key in the Store, and the control after the panel reloads.
 */
package com.garsarix.RamiliBaby;

import static com.garsarix.RamiliBaby.AppDriver.click;
import static com.garsarix.RamiliBaby.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.StandIns;
import standin.Store;

/**
 * The alarm and settings screens of the live view, against the camera stand-in.
 */
@RunWith(AppTestRunner.class)
public class CameraSettingsTest {
    /**
     * Shared by every test of the class. Changes to its Camera entries persist, so a test that
     * alters one puts it back.
     */
    private static Store store;

    @BeforeClass
    public static void startStandIns() {
        store = StandIns.start();
    }

    /**
     * The loading layout is visible while the panel talks to the camera, so its absence marks a
     * finished round trip.
     */
    private static boolean loaded(Activity camera) {
        return camera.findViewById(R.id.layout_loading).getVisibility() != View.VISIBLE;
    }

    @Test
    public void alarmScreenReadsAndChangesMotionDetection() {
        Store.Camera porch = store.camera("RB0007G");
        // Set before the live view opens, so the seek bar's 30 can only come from the panel's
        // read.
        porch.config.put("CONFIG_MOTION_SENSITIVITY", "30");
        Activity camera = LiveViewTest.liveView("dana", "dana-pass", "RB0007G");
        click(camera, R.id.btn_alarm);
        assertTrue(waitUntil(() -> camera.findViewById(R.id.checkBox_push) != null && loaded(camera), 8000));
        CheckBox motion = camera.findViewById(R.id.checkBox_push);
        SeekBar sensitivity = camera.findViewById(R.id.seekBar_motion);
        assertFalse(motion.isChecked());
        assertEquals(30, sensitivity.getProgress());

        // One tap turns on three keys together, so all three are checked once the save has
        // finished.
        click(camera, R.id.checkBox_push);
        assertTrue(waitUntil(() -> loaded(camera) && motion.isChecked(), 8000));
        assertEquals("yes", porch.config.get("CONFIG_ALARM_ENABLE"));
        assertEquals("yes", porch.config.get("CONFIG_ALARM_BYMOTION"));
        assertEquals("yes", porch.config.get("CONFIG_MOTION_NOTIFY"));

        // A drag of the slider ends when the finger lifts.
        sensitivity.setProgress(80);
        // setProgress alone sends nothing to the camera. The listener's stop-tracking call is what
        // makes the app write the value.
        shadowOf(sensitivity).getOnSeekBarChangeListener().onStopTrackingTouch(sensitivity);
        assertTrue(waitUntil(() -> "80".equals(porch.config.get("CONFIG_MOTION_SENSITIVITY")) && loaded(camera), 8000));
        assertEquals(80, sensitivity.getProgress());
    }

    @Test
    public void settingsScreenReadsAndChangesFlipAndQuality() {
        Store.Camera attic = store.camera("RB0008H");
        Activity camera = LiveViewTest.liveView("dana", "dana-pass", "RB0008H");
        click(camera, R.id.btn_settings);
        assertTrue(waitUntil(() -> camera.findViewById(R.id.cb_flip_video) != null && loaded(camera), 8000));
        CheckBox flip = camera.findViewById(R.id.cb_flip_video);
        Spinner quality = camera.findViewById(R.id.spinner_quality);
        assertFalse(flip.isChecked());
        assertEquals(2, quality.getSelectedItemPosition());
        assertEquals("QVGA", AppDriver.visibleTexts(quality).get(0));

        click(camera, R.id.cb_flip_video);
        assertTrue(waitUntil(() -> "2".equals(attic.config.get("CONFIG_VIDEO_MFLIP")) && loaded(camera), 8000));
        assertTrue(flip.isChecked());

        // The selected position is what the camera stores: position 1 becomes framesize "1".
        quality.setSelection(1);
        assertTrue(waitUntil(() -> "1".equals(attic.config.get("framesize")) && loaded(camera), 8000));
        assertEquals(1, quality.getSelectedItemPosition());
    }

    @Test
    public void aFailedReadOffersReload() {
        Store.Camera porch = store.camera("RB0007G");
        Activity camera = LiveViewTest.liveView("dana", "dana-pass", "RB0007G");
        // The camera goes offline only after the live view plays, so only the settings read meets
        // the silent camera.
        porch.online = false;
        try {
            click(camera, R.id.btn_settings);
            assertEquals(camera.getString(R.string.error_apply_camera_settings), AppDriver.dialogText());
            assertTrue(waitUntil(() -> camera.findViewById(R.id.btn_reload).getVisibility() == View.VISIBLE, 8000));
            // With no values read, the controls stay disabled.
            assertFalse(camera.findViewById(R.id.cb_flip_video).isEnabled());
        } finally {
            porch.online = true;
        }
        // Back online, the reload reruns the read. Success enables the box and hides the button
        // again.
        click(camera, R.id.btn_reload);
        assertTrue(waitUntil(() -> camera.findViewById(R.id.cb_flip_video).isEnabled() && loaded(camera), 8000));
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.btn_reload).getVisibility());
    }
}
