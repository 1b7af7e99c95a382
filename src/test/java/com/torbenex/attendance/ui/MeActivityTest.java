/*
 * Checks that the standalone me screen hands a QR scan result to its code field. The shared helper
 * grants the camera, clicks the scan icon and catches the scanner launch, then feeds back a result
 * and reads the field. It is package-static so other tests can run the same check on their own
 * activity.
 */
package com.torbenex.attendance.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.torbenex.attendance.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeActivityTest {

    /** The scan button asks for the camera, opens the scanner; its result lands in the code field. */
    static void assertScanFillsTheCode(Activity activity) {
        // Granting first keeps the click from turning into a permission request, so the next
        // started activity is the scanner.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.ivScan).performClick();
        MainActivityTest.idle();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ScanQRCodeActivity.class.getName(), scan.getComponent().getClassName());
        // The extra key must match the one the scanner sets; receiveResult routes this result
        // through the activity's onActivityResult.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("extra_scan_qrcode_data", "ABCD-1234-EFGH-5678"));
        assertEquals("ABCD-1234-EFGH-5678", ((EditText) activity.findViewById(R.id.etFaceCode)).getText().toString());
    }

    @Test
    public void passesTheScanResultToItsFragment() {
        // setup runs the activity through to resume, so its fragment and views exist before the
        // helper clicks.
        assertScanFillsTheCode(Robolectric.buildActivity(MeActivity.class).setup().get());
    }
}
