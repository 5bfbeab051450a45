package com.garsarix.RamiliBaby;

import static com.garsarix.RamiliBaby.AppDriver.click;
import static com.garsarix.RamiliBaby.AppDriver.nextIntent;
import static com.garsarix.RamiliBaby.AppDriver.type;
import static com.garsarix.RamiliBaby.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import standin.StandIns;
import standin.Store;

/**
 * Adding a camera to the account from the camera list, by hand and by QR code.
 */
@RunWith(AppTestRunner.class)
public class AddCameraTest {
    private static Store store;

    @BeforeClass
    public static void startStandIns() {
        store = StandIns.start();
    }

    /**
     * Set by openAddScreen. returnTo needs list and addIntent to hand the add screen's result back
     * to the list.
     */
    private Activity list, add;
    private Intent addIntent;

    /** From the live view to the camera list, and from there to the add screen. */
    private void openAddScreen() {
        Activity camera = LiveViewTest.liveView("gus", "gus-pass", "RB0013N");
        click(camera, R.id.btn_select_camera);
        // Draws one frame into the live view's player before the list is shown, so the list has a
        // picture for the current camera.
        LiveViewTest.player(camera).onDrawFrame(LiveViewTest.fakeGl(0xFF0000FF));
        list = AppDriver.show(nextIntent(camera, 3000));
        // Waits until the list has loaded at least one camera before the add button is used.
        assertTrue(waitUntil(() -> ((ListView) list.findViewById(R.id.listView)).getCount() > 0, 8000));
        click(list, R.id.btn_add);
        // The intent is kept, because returnTo matches the result against it.
        addIntent = nextIntent(list, 1000);
        add = AppDriver.show(addIntent);
        assertEquals(AddCameraActivity.class, add.getClass());
    }

    @Test
    public void aCameraAddedByHandAppearsInTheList() {
        openAddScreen();
        // Both the serial number and the code are empty, so the add button is disabled.
        assertFalse(add.findViewById(R.id.btn_add).isEnabled());
        type(add, R.id.edt_sn, "rb0011l");
        // A serial number alone is not enough; the button also needs the code.
        assertFalse(add.findViewById(R.id.btn_add).isEnabled());
        type(add, R.id.edt_vcode, "code11l");
        click(add, R.id.btn_add);
        // The add screen finishes itself once the service has accepted the camera.
        assertTrue(waitUntil(add::isFinishing, 8000));
        // The serial number was typed as "rb0011l" but is stored upper-cased.
        assertTrue(store.users.get("gus").cameras.contains("RB0011L"));
        AppDriver.returnTo(list, addIntent, add);
        ListView cameras = list.findViewById(R.id.listView);
        // After the result comes back, the list reloads to two cameras: gus's first one and the
        // new one.
        assertTrue(waitUntil(() -> cameras.getCount() == 2, 8000));
        assertEquals("RB0011L", cameras.getItemAtPosition(1));
    }

    @Test
    public void aWrongCodeShowsTheError() {
        openAddScreen();
        type(add, R.id.edt_sn, "RB0012M");
        type(add, R.id.edt_vcode, "NOTIT");
        click(add, R.id.btn_add);
        // A rejected code shows the generic error dialog, and the screen stays open for another
        // try.
        assertEquals(add.getString(R.string.error_default), AppDriver.dialogText());
        assertFalse(add.isFinishing());
        assertFalse(store.users.get("gus").cameras.contains("RB0012M"));
    }

    @Test
    public void aScannedQrCodeFillsTheForm() throws Exception {
        // Reports that the device has a camera. The scan button's enabled state is checked right
        // after this.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        openAddScreen();
        assertTrue(add.findViewById(R.id.btn_scan).isEnabled());
        click(add, R.id.btn_scan);
        Intent scanIntent = nextIntent(add, 1000);
        Activity scan = AppDriver.show(scanIntent);
        assertEquals(ScanQRActivity.class, scan.getClass());

        // Reads the scan screen's _camera field by reflection, to reach the camera whose preview
        // callback is fed below.
        Field field = ScanQRActivity.class.getDeclaredField("_camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scan);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Feeds one preview frame of the camera's own preview size, showing the QR code of a text
        // that carries the serial number and code.
        shadowOf(camera).invokePreviewCallback(frame("version=2&oemid=0&devicenumber=RB0012M&verificationcode=CODE12M", size.width, size.height));
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());

        // Hands the scan result to the add screen as the framework would when the scan screen
        // closes.
        shadowOf(add).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        assertEquals("RB0012M", ((TextView) add.findViewById(R.id.edt_sn)).getText().toString());
        assertEquals("CODE12M", ((TextView) add.findViewById(R.id.edt_vcode)).getText().toString());
        // Both fields were filled from the code, so the add button is now enabled.
        assertTrue(add.findViewById(R.id.btn_add).isEnabled());
    }

    /** An NV21 preview frame that shows the QR code of the text, black on white. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // The code is square and 20 px smaller than the frame's shorter side: a 640×480 preview
        // gives side 460, left 90 and top 10.
        int side = Math.min(width, height) - 20;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 holds a full-size Y plane plus interleaved V/U at half resolution each way, so 1.5
        // bytes per pixel: 640×480 gives 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // Y set to 0xFF everywhere makes the whole picture white.
        java.util.Arrays.fill(nv21, (byte) 0xFF);
        // Chroma 0x80 carries no colour, so the frame stays grey-scale.
        java.util.Arrays.fill(nv21, width * height, nv21.length, (byte) 0x80);
        int left = (width - side) / 2, top = (height - side) / 2;
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++)
                if (code.get(x, y))
                    nv21[(top + y) * width + left + x] = 0;
        return nv21;
    }
}
