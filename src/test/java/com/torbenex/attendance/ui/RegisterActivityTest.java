/*
 * Exercises the registration screen against the local test servers. start brings up the servers
 * and builds the activity, and register types a project id and clicks the button. The tests cover
 * refusing an empty id, a registration that stores the config and reports the device to the
 * backend, a backend error shown as a toast, filling the id from a scanned link, and the
 * camera-denied dialog that leads to the app settings. A successful registration shows as the
 * activity finishing.
 */
package com.torbenex.attendance.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torbenex.attendance.R;
import com.torbenex.attendance.TestServers;
import com.torbenex.attendance.data.EngConfigManager;
import com.torbenex.attendance.model.EngConfig;
import com.torbenex.lib_common.device.DeviceManager;
import com.torbenex.lib_common.utils.PreferenceTool;
import com.torbenex.stub.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** The registration screen (the home page's entry opens it with a plain intent). */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /**
     * The servers start before the activity, so calls made during setup have a server to reach;
     * idle lets posted setup work finish.
     */
    private static RegisterActivity start() {
        TestServers.start();
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        MainActivityTest.idle();
        return activity;
    }

    private static void register(RegisterActivity activity, String engId) {
        ((EditText) activity.findViewById(R.id.etEngId)).setText(engId);
        // The click does not wait; callers idle or await as each case needs.
        activity.findViewById(R.id.rtvRegister).performClick();
    }

    @Test
    public void anEmptyIdIsRefusedAndATypedOneRegisters() throws Exception {
        RegisterActivity activity = start();
        String sn = DeviceManager.getInstance().getDeviceId();
        // The label shows the current DeviceManager id, which is kept here so the later report can
        // be matched against it.
        assertEquals("设备号：" + sn, ((TextView) activity.findViewById(R.id.tvSN)).getText().toString());
        register(activity, "");
        assertEquals("请输入工程ID", ShadowToast.getTextOfLatestToast());
        // An empty id is caught on the device, so no request is sent and the screen stays open.
        assertFalse(activity.isFinishing());

        Thread.sleep(600); // clicks within 500 ms are dropped
        register(activity, "E-register");
        // The screen finishes once the config is saved; the saved object and the stored preference
        // copy must carry the same device id.
        MainActivityTest.await(activity::isFinishing);
        EngConfig config = EngConfigManager.getInstance().getEngConfig();
        assertEquals("E-register", config.engId);
        assertEquals(config.deviceId, PreferenceTool.getObject("eng_config", EngConfig.class).deviceId);
        // The device report reaches the system side; the backend stand-in (and its list) lives in the system class loader.
        List<?> reports = (List<?>) Class.forName(BackendServer.class.getName(), true, ClassLoader.getSystemClassLoader())
                .getField("REPORTS").get(null);
        // Each report is a map, and a single entry must hold all three values: the project id, the
        // device number and the config's device id.
        MainActivityTest.await(() -> reports.stream().map(r -> (Map<?, ?>) r).anyMatch(r ->
                "E-register".equals(r.get("engId")) && sn.equals(r.get("deviceSn")) && config.deviceId.equals(r.get("deviceId"))));
    }

    @Test
    public void aBackendErrorShowsItsMessage() throws Exception {
        RegisterActivity activity = start();
        // Blanks are sent as typed; the backend refuses them.
        register(activity, " ");
        // The toast text comes from the backend's reply, so it is awaited.
        MainActivityTest.await(() -> "engId不能为空".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        // A refused registration leaves no config behind.
        assertNull(EngConfigManager.getInstance().getEngConfig());
    }

    @Test
    public void aScanFillsTheIdWithItsEngCode() {
        RegisterActivity activity = start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        EditText field = activity.findViewById(R.id.etEngId);
        // With the camera already granted, the click starts the scanner directly.
        activity.findViewById(R.id.ivScan).performClick();
        MainActivityTest.idle();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ScanQRCodeActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("extra_scan_qrcode_data", "http://127.0.0.1/reg?eng_code=E01&x=1"));
        // From a link, only the eng_code query parameter is taken; the other parameters are
        // ignored.
        assertEquals("E01", field.getText().toString());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("extra_scan_qrcode_data", "E02"));
        // A scan without an eng_code parameter empties the field and overwrites the earlier value.
        assertEquals("", field.getText().toString());
    }

    @Test
    public void aDeniedCameraShowsTheDialog() {
        RegisterActivity activity = start();
        activity.findViewById(R.id.ivScan).performClick();
        MainActivityTest.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With no grant, the click requests the camera instead of starting the scanner.
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The denial is delivered by calling the callback directly with the request's own code and
        // permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        MainActivityTest.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("为保证此功能正常运行，请允许以下权限申请",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Denied for good (no rationale): "去授权" opens this app's settings page and closes the screen.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainActivityTest.idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent points at this app through a package: URI.
        assertEquals("package:" + activity.getPackageName(), settings.getData().toString());
        assertTrue(activity.isFinishing());
    }
}
