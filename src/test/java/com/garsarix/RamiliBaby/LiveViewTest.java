/*
 * Opens CameraActivity from the app's launch with saved credentials and checks the live view. The
 * tests cover RTP playback, sound and talk-back, a refreshed call, photos and recordings, swipes
 * and presets, and the errors for an offline camera or one of another maker. openCamera and
 * liveView are also used by the other test classes. Private parts of RtpPlayer and the SIP layer
 * are reached by reflection. Effects are read from the Store's Camera entries: config keys, voice
 * packet counts and PTZ commands.
 */
package com.garsarix.RamiliBaby;

import static com.garsarix.RamiliBaby.AppDriver.click;
import static com.garsarix.RamiliBaby.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garsarix.RamiliBaby.Helpers.Helper;
import com.garsarix.RamiliBaby.Helpers.SPHelper;
import com.garsarix.RamiliBaby.Model.RamiliCredentials;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.TimerTask;

import javax.microedition.khronos.opengles.GL10;

import ipc.sdk.connection.TermDevice;
import player.RtpPlayer;
import standin.StandIns;
import standin.Store;

/**
 * Live view from the app's start against the camera stand-in.
 */
@RunWith(AppTestRunner.class)
public class LiveViewTest {
    /**
     * Shared by the class; tests read the cameras' recorded effects from it.
     */
    private static Store store;

    @BeforeClass
    public static void startStandIns() {
        store = StandIns.start();
    }

    @Before
    public void mountStorage() {
        // Set before each test, because photos and recordings are written to the gallery
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Signs in with saved credentials, past the tutorial, to the live view of the active camera. */
    static Activity openCamera(String user, String password, String camera) {
        // Saved credentials, the tutorial flag off and the active camera let the launch skip
        // sign-in and the tutorial. The two hops followed from the launched screen must end at
        // CameraActivity.
        SPHelper.saveCredentials(RuntimeEnvironment.getApplication(), new RamiliCredentials(user, password));
        SPHelper.saveShowTutorFlag(RuntimeEnvironment.getApplication(), false);
        SPHelper.saveActiveDeviceNumber(RuntimeEnvironment.getApplication(), camera);
        Activity screen = AppDriver.follow(AppDriver.launch(), 2, 8000);
        assertEquals(CameraActivity.class, screen.getClass());
        return screen;
    }

    /** The live view, once it plays: no SIP exchange is then left half done when the test ends. */
    static Activity liveView(String user, String password, String camera) {
        Activity screen = openCamera(user, password, camera);
        // Both the visible player view and videoIsPlaying are required, and up to 20000 ms is
        // allowed.
        assertTrue(waitUntil(() -> player(screen).getView().getVisibility() == View.VISIBLE && player(screen).videoIsPlaying(), 20000));
        return screen;
    }

    static RtpPlayer player(Activity camera) {
        try {
            // _player is private, so it is read by reflection. A missing field surfaces as
            // IllegalStateException.
            Field field = CameraActivity.class.getDeclaredField("_player");
            field.setAccessible(true);
            return (RtpPlayer) field.get(camera);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean rtpReceived(RtpPlayer player) throws Exception {
        // Calls the player's private rtpReceived method by reflection and returns its result.
        Method method = player.getClass().getDeclaredMethod("rtpReceived");
        method.setAccessible(true);
        return (Boolean) method.invoke(player);
    }

    @Test
    public void liveViewPlaysTheCamerasRtp() throws Exception {
        Activity camera = liveView("anna", "anna-pass", "RB0001A");
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.layout_indicator).getVisibility());
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.image_error).getVisibility());
        RtpPlayer player = player(camera);
        assertTrue(waitUntil(() -> {
            try {
                // A failed reflective call counts as not yet, so the wait retries rather than
                // throwing.
                return player.videoIsPlaying() && rtpReceived(player);
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        // No alert dialog was shown, so no error reached the user.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void soundAndMicReachTheCamera() {
        Activity camera = liveView("anna", "anna-pass", "RB0002B");
        Store.Camera bedroom = store.camera("RB0002B");
        // The first tap sets CONFIG_AUDIO_ENABLE to "no". The second tap waits until the button is
        // enabled again, then sets "yes".
        click(camera, R.id.btn_voice);
        assertTrue(waitUntil(() -> "no".equals(bedroom.config.get("CONFIG_AUDIO_ENABLE")), 8000));
        assertTrue(waitUntil(() -> camera.findViewById(R.id.btn_voice).isEnabled(), 3000));
        click(camera, R.id.btn_voice);
        assertTrue(waitUntil(() -> "yes".equals(bedroom.config.get("CONFIG_AUDIO_ENABLE")), 8000));

        // The count is taken before the mic tap, so any rise comes after talk-back starts.
        int before = bedroom.voicePackets.get();
        click(camera, R.id.btn_mic);
        assertTrue(waitUntil(() -> bedroom.voicePackets.get() > before, 8000));
    }

    @Test
    public void talkBackAndVideoOutliveTheCallsRefresh() throws Exception {
        Activity camera = liveView("gus", "gus-pass", "RB0013N");
        Store.Camera cellar = store.camera("RB0013N");
        refreshCall();
        // A challenged refresh is sent again with its credentials two seconds later.
        waitUntil(() -> false, 3000);
        int before = cellar.voicePackets.get();
        click(camera, R.id.btn_mic);
        assertTrue(waitUntil(() -> cellar.voicePackets.get() > before, 8000));
        // After the refresh, video still plays and no error image shows.
        assertTrue(player(camera).videoIsPlaying());
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.image_error).getVisibility());
    }

    /** Runs the SIP layer's refresh of the call now, as its timer would after 58 seconds. */
    private static void refreshCall() throws Exception {
        // The app's TermDevice holds sipOperation, whose sipLayer field is the SipLayer instance
        // that owns the timer tasks.
        TermDevice device = ((RamiliBabyApp) RuntimeEnvironment.getApplication()).getTermDevice();
        Object layer = AppDriver.field(AppDriver.field(device, "sipOperation"), "sipLayer");
        // The loop loads SipLayer$1, SipLayer$2 and so on until it finds a class declared inside
        // sendReInvite. It builds that class with the layer as its outer instance and runs it once
        // as a TimerTask. A class that cannot be found ends the loop with ClassNotFoundException.
        for (int i = 1; ; i++) {
            Class<?> task = Class.forName("ipc.sdk.sip.SipLayer$" + i, false, layer.getClass().getClassLoader());
            if (task.getEnclosingMethod() != null && task.getEnclosingMethod().getName().equals("sendReInvite")) {
                Constructor<?> create = task.getDeclaredConstructors()[0];
                create.setAccessible(true);
                ((TimerTask) create.newInstance(layer)).run();
                return;
            }
        }
    }

    @Test
    public void photoAndRecordingGoToTheGallery() throws Exception {
        Activity camera = liveView("anna", "anna-pass", "RB0001A");
        File gallery = Helper.getGalleryDirectory(camera);
        click(camera, R.id.btn_photo);
        // The host has no GL thread: the test draws the frame that the renderer would.
        player(camera).onDrawFrame(fakeGl(0xFF336699));
        // The drawn frame saves the photo and shows the saved dialog, after which exactly one
        // non-empty .jpeg must exist.
        assertEquals(camera.getString(R.string.text_photo_saved), AppDriver.dialogText());
        File[] photos = gallery.listFiles((dir, name) -> name.endsWith(".jpeg"));
        assertEquals(1, photos.length);
        assertTrue(photos[0].length() > 0);

        click(camera, R.id.btn_video);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.btn_rec_video).getVisibility());
        // A one-second pause comes between showing the record button and tapping it. Afterwards
        // exactly one non-empty .mp4 must exist.
        waitUntil(() -> false, 1000);
        click(camera, R.id.btn_rec_video);
        File[] videos = gallery.listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, videos.length);
        assertTrue(videos[0].length() > 0);
    }

    @Test
    public void swipesAndPresetsMoveTheCamera() {
        Activity camera = liveView("anna", "anna-pass", "RB0001A");
        Store.Camera nursery = store.camera("RB0001A");
        // A drag from x 400 to x 100 moves leftwards, and the camera must receive "right:3".
        swipe(camera.findViewById(R.id.layout_player), 400, 100);
        assertTrue(waitUntil(() -> nursery.ptz.contains("right:3"), 5000));

        click(camera, R.id.btn_set_2);
        assertEquals(camera.getString(R.string.preset_success), AppDriver.dialogText());
        assertTrue(nursery.ptz.contains("SetAsPreset:2"));
        // Clears the preset dialog so later dialog checks do not see it.
        ShadowAlertDialog.reset();
        assertTrue(waitUntil(() -> camera.findViewById(R.id.btn_goto_2).isEnabled(), 3000));
        click(camera, R.id.btn_goto_2);
        assertTrue(waitUntil(() -> nursery.ptz.contains("GotoPreset:2"), 5000));
    }

    @Test
    public void anOfflineCameraShowsTheError() {
        // Uses openCamera, not liveView, because an offline camera never plays; the error dialog
        // and image show instead.
        Activity camera = openCamera("boris", "boris-pass", "RB0004D");
        assertEquals(camera.getString(R.string.error_device_offline), AppDriver.dialogText());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.image_error).getVisibility());
    }

    @Test
    public void aCameraOfAnotherMakerIsRefused() {
        // The app is one maker's: the Kitchen camera (OEMID 7) is another's.
        globalconfig.GlobalConfig.clientOEMID = "3";
        try {
            Activity camera = openCamera("boris", "boris-pass", "RB0005E");
            assertEquals(camera.getString(R.string.error_unknown), AppDriver.dialogText());
            assertEquals(View.VISIBLE, camera.findViewById(R.id.image_error).getVisibility());
        } finally {
            // clientOEMID is static and shared, so it is put back even if an assertion fails.
            globalconfig.GlobalConfig.clientOEMID = "0";
        }
    }

    /**
     * Sends one gesture: down, a move halfway, then up. The events are 20 ms apart at height 100
     * and share the same down time.
     */
    static void swipe(View view, float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    /** A GL whose frame buffer is one colour, for the renderer's frame callback. */
    static GL10 fakeGl(int abgr) {
        // Every GL10 call returns null. glReadPixels' seventh argument is the pixel buffer, which
        // is filled with the given value to its end, so the frame read back is one colour.
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> {
            if (method.getName().equals("glReadPixels")) {
                IntBuffer pixels = (IntBuffer) args[6];
                while (pixels.hasRemaining())
                    pixels.put(abgr);
            }
            return null;
        });
    }
}
