/*
 * Shows the camera preview on a SurfaceView and tries to decode each preview frame as a QR code.
 * The surface callbacks bound the camera's life: it is opened and started in surfaceCreated and
 * released in surfaceDestroyed. The first frame that decodes sets the result and finishes the
 * activity, and a frame that fails resets the reader for the next one.
 */
package com.torbenex.attendance.ui;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torbenex.attendance.R;
import com.torbenex.lib_common.utils.LogUtils;

import java.io.IOException;

/**
 * Scans a QR code from the camera preview. The first decoded text is returned as the extra
 * "extra_scan_qrcode_data" with RESULT_OK. The camera permission is requested by the caller.
 */
public class ScanQRCodeActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private Camera camera;

    /**
     * One reader serves every frame; it is reset after each failed decode.
     */
    private final QRCodeReader reader = new QRCodeReader();

    public static void startActivityForResult(Activity activity, int requestCode) {
        // The scanned text reaches the caller's onActivityResult under this request code.
        activity.startActivityForResult(new Intent(activity, ScanQRCodeActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qrcode);
        ((SurfaceView) findViewById(R.id.svPreview)).getHolder().addCallback(this);
    }

    /**
     * The camera lives as long as the preview surface.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // With no argument this opens the first back-facing camera.
        camera = Camera.open();
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            LogUtils.e("camera preview failed", e);
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // The callback is cleared before stopping, so no frame is delivered for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Decodes the luminance plane of an NV21 preview frame; frames without a code are skipped.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The luminance plane is the first width×height bytes of the frame: 1280×720 gives 921600
        // bytes, followed by the chroma data.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Uses the whole frame (left 0, top 0, full width and height) without mirroring it.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // Stops further frames, so one scan gives one result and one finish call.
            camera.setPreviewCallback(null);
            setResult(RESULT_OK, new Intent().putExtra("extra_scan_qrcode_data", result.getText()));
            finish();
        } catch (ReaderException e) {
            // A frame with no code, or with a code that can't be read, throws; the reader is reset
            // and the next frame is tried.
            reader.reset();
        }
    }
}
