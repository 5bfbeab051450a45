/*
 * Opens the camera on every resume and releases it on pause. The preview starts once both the
 * camera and the preview surface exist, whichever comes last. Every preview frame goes to ZXing's
 * QR reader: a decode sets the result and finishes, and a failure waits for the next frame. If the
 * camera can't be opened, the activity ends with RESULT_CANCELED.
 */
package com.garsarix.RamiliBaby;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.garsarix.RamiliBaby.AbstractActivities.BaseActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Shows the camera preview and reads QR codes from its frames. The first code read is returned
 * as the "qr_code" extra with RESULT_OK; back cancels.
 */
public class ScanQRActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "RamiliBabyScanQR";
    public static final String QR_CODE = "qr_code";

    private final QRCodeReader _reader = new QRCodeReader();
    /**
     * Non-null only between surfaceCreated and surfaceDestroyed.
     */
    private SurfaceHolder _holder;
    private Camera _camera;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr);

        SurfaceView preview = new SurfaceView(this);
        ((ViewGroup) findViewById(R.id.layout_camera)).addView(preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open() returns the first back-facing camera, or null if there is none, and
            // throws when the camera is busy or access is denied.
            _camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "camera unavailable", e);
        }
        // Both a thrown open and a null result end here.
        if (_camera == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        _camera.setPreviewCallback(this);
        if (_holder != null)
            startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_camera != null) {
            // The callback is cleared before release, so no frame arrives for a released camera.
            _camera.setPreviewCallback(null);
            _camera.stopPreview();
            _camera.release();
            // Nulling marks the camera as gone for surfaceCreated and for the next onResume.
            _camera = null;
        }
    }

    private void startPreview() {
        try {
            // setPreviewDisplay throws IOException when the surface isn't usable; the preview then
            // stays off and nothing is scanned.
            _camera.setPreviewDisplay(_holder);
            _camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "preview failed", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        _holder = holder;
        if (_camera != null)
            startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Dropping the holder keeps onResume from starting a preview on a destroyed surface.
        _holder = null;
    }

    /**
     * Preview frames are NV21: their first width x height bytes are the luminance that the QR
     * reader needs.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The byte array carries no dimensions, so they come from the current preview size; for
        // 640 x 480 the first 307200 bytes are read.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The crop is the whole frame from offset 0,0, not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = _reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // The first decoded text is returned; finishing leads to onPause, which releases the
            // camera.
            setResult(RESULT_OK, new Intent().putExtra(QR_CODE, result.getText()));
            finish();
        } catch (ReaderException e) {
            // No code in this frame; the next one is tried.
        } finally {
            // Clears the reader's state after every attempt, whether it decoded or not.
            _reader.reset();
        }
    }
}
