/*
 * Feeds made-up NV21 camera frames to the QR scanner screen under Robolectric's camera. It checks
 * that a frame holding a code finishes the screen with the code's text. The surface callbacks are
 * fired by hand so that the camera opens, and frames then go through the preview callback the
 * activity registered.
 */
package com.torbenex.attendance.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torbenex.attendance.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanQRCodeActivityTest {

    @Test
    public void returnsTheTextOfAQRCodeInACameraFrame() throws Exception {
        ScanQRCodeActivity activity = Robolectric.buildActivity(ScanQRCodeActivity.class).setup().get();
        // The system creates the preview surface; the camera opens on it.
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) activity.findViewById(R.id.svPreview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The camera field is private, so it is read by reflection to reach its shadow.
        ShadowCamera camera = shadowOf((Camera) ReflectionHelpers.getField(activity, "camera"));
        assertTrue(camera.isPreviewing());

        // Robolectric's camera previews 640x480 NV21 frames: first an empty one, then one with a code.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // NV21 holds 640*480 luma bytes followed by 640*480/2 chroma bytes, 460800 in all; 128
        // everywhere gives flat grey with neutral colour and no code in it.
        Arrays.fill(frame, (byte) 128);
        // A copy is passed, so the same buffer can be drawn on next.
        camera.invokePreviewCallback(frame.clone());
        // No code was found, so the screen stays open.
        assertTrue(!activity.isFinishing());

        String text = "http://127.0.0.1/register?eng_code=E01";
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // Only luma is written: the 300x300 code covers x 170 to 469 and y 90 to 389,
                // centred in the 640x480 frame, black for set modules and white otherwise.
                frame[(y + 90) * 640 + x + 170] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        camera.invokePreviewCallback(frame);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The decoded text comes back under the extra key the calling screens read.
        assertEquals(text, shadowOf(activity).getResultIntent().getStringExtra("extra_scan_qrcode_data"));
    }
}
