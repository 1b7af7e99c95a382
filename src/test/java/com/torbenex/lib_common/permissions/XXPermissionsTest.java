/*
 * Drives XXPermissions camera requests on a Robolectric FragmentActivity and answers each one by
 * hand. The activity's started permission intent is taken and given a result, and the main looper
 * is drained after each step. The shared callback turns every answer into a string in results, so
 * the final list checks both which callbacks ran and their order. Four requests run in sequence:
 * cancelled, denied, denied for good, and already granted. No fragment may stay attached after the
 * cancelled request or at the end.
 */
package com.torbenex.lib_common.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A camera request as the register and me pages make it, answered by the framework's permission
 * result: cancelled, denied, denied for good, and granted.
 */
@RunWith(RobolectricTestRunner.class)
public class XXPermissionsTest {
    private static final String CAMERA = Manifest.permission.CAMERA;

    private FragmentActivity activity;
    private final List<String> results = new ArrayList<>();
    private final OnPermissionCallback callback = new OnPermissionCallback() {
        @Override
        public void onGranted(List<String> permissions, boolean all) {
            results.add("granted " + permissions + " all=" + all);
        }

        @Override
        public void onDenied(List<String> permissions, boolean never) {
            results.add("denied " + permissions + " never=" + never);
        }
    };

    @Test
    public void deniedDeniedForGoodAndGranted() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A request the system cancels (another one is showing) is answered with empty arrays: no callback.
        XXPermissions.with(activity).permission(new String[]{CAMERA}).request(callback);
        // Runs the posted work that starts the permission screen, so a started intent exists to
        // answer.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled result must leave no callback entry and must also remove the request's
        // fragment.
        assertTrue(results.isEmpty() && activity.getSupportFragmentManager().getFragments().isEmpty());
        // With the rationale flag true, the denial is not permanent and gives never=false, the
        // first expected entry.
        requestAndAnswer(PackageManager.PERMISSION_DENIED, true);
        // With the rationale flag false after a denial, the same denial is reported as never=true,
        // the second expected entry.
        requestAndAnswer(PackageManager.PERMISSION_DENIED, false);
        // Once granted, the framework answers at once without asking.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        XXPermissions.with(activity).permission(new String[]{CAMERA}).request(callback);
        // No intent is answered here: with the permission already granted, the callback runs
        // during this idle, giving all=true.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("denied [" + CAMERA + "] never=false", "denied [" + CAMERA + "] never=true",
                "granted [" + CAMERA + "] all=true"), results);
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    private void requestAndAnswer(int grantResult, boolean showRationale) {
        XXPermissions.with(activity).permission(new String[]{CAMERA}).request(callback);
        shadowOf(Looper.getMainLooper()).idle();
        // The system's permission screen answers the request intent the activity started.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Set before the result arrives, because the denial is classed as permanent or not when
        // the result is handled.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, showRationale);
        // Under these extra keys the system's permission screen returns the names and their grant
        // codes, one code per name in the same order.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grantResult}));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
