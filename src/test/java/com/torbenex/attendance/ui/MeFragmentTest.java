/*
 * Drives the me tab inside MainActivity, opened through the bottom bar. It checks face SDK
 * activation, the liveness switch, unregistering by long press on the title bar, and editing the
 * device number. Dialogs are answered through confirm, which types into the newest dialog's
 * EditText and presses its positive button. Steps that post work idle the main looper through
 * MainActivityTest helpers, and backend round trips are polled with MainActivityTest.await.
 */
package com.torbenex.attendance.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.example.datalibrary.model.SingleBaseConfig;
import com.torbenex.attendance.R;
import com.torbenex.attendance.data.EngConfigManager;
import com.torbenex.attendance.model.EngConfig;
import com.torbenex.lib_common.device.DeviceManager;
import com.torbenex.lib_common.utils.PreferenceTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The me tab, as MainActivity shows it. */
@RunWith(RobolectricTestRunner.class)
public class MeFragmentTest {

    /**
     * Set by openMeTab; the tests read views through it, so openMeTab must run first.
     */
    private MainActivity activity;

    private MeFragment openMeTab() {
        activity = MainActivityTest.start();
        ((LinearLayout) activity.findViewById(R.id.mainRadioGroup)).getChildAt(1).performClick();
        MainActivityTest.idle();
        // The tab is found among the attached fragments, not built, so the test works on the
        // instance MainActivity created.
        for (Object fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MeFragment) return (MeFragment) fragment;
        }
        throw new AssertionError("no me tab");
    }

    /** Answers the dialog now showing; with text, types it into the dialog's field first. */
    private static void confirm(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Null skips typing, for dialogs that only need confirming; with text, a dialog without an
        // EditText would fail here on null.
        if (text != null) findEditText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainActivityTest.idle();
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        // Depth-first search; for a view that is not a group the loop ends at once and the method
        // returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void activationNeedsACodeAndTheLicenceRefusesIt() {
        MeFragment me = openMeTab();
        activity.findViewById(R.id.rtvActivate).performClick();
        assertEquals("请输入人脸识别sdk激活码", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.etFaceCode)).setText("ABCD1234EFGH5678");
        activity.findViewById(R.id.rtvActivate).performClick();
        MainActivityTest.idle();
        // The sixteen typed characters come back as four dash-joined groups of four, read from the
        // fragment's private field.
        assertEquals("ABCD-1234-EFGH-5678", ReflectionHelpers.getField(me, "faceCode"));
        assertEquals("激活失败", ShadowToast.getTextOfLatestToast());
        // The licence refuses the code, so nothing is stored under license_id and the status label
        // stays hidden.
        assertEquals("", PreferenceTool.getString("license_id", ""));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvActivateStatus).getVisibility());
    }

    @Test
    public void theLivenessSwitchIsStored() {
        openMeTab();
        boolean before = SingleBaseConfig.getBaseConfig().isLivingControl();
        activity.findViewById(R.id.st_living).performClick();
        // A click flips the stored value whatever it was, so the test holds for either starting
        // state.
        assertEquals(!before, SingleBaseConfig.getBaseConfig().isLivingControl());
    }

    @Test
    public void aLongPressOnTheTitleUnregistersAndABackendFailureToasts() throws Exception {
        // Registers a fresh project on the backend so that the first unregistration succeeds.
        EngConfig config = MainActivityTest.register("E-main-unregister");
        EngConfigManager.getInstance().setEngConfig(config);
        openMeTab();
        ViewPager pager = activity.findViewById(R.id.id_mian_viewpager);
        assertEquals(1, pager.getCurrentItem());
        // The label shows the decrypted device id.
        assertTrue(((TextView) activity.findViewById(R.id.tvDeviceId)).getText().toString().matches("Device Id：\\w+"));

        assertTrue(activity.findViewById(R.id.ctb).performLongClick());
        confirm(null);
        // Unregistration is asynchronous; once the config is cleared, the stored copy is gone, the
        // pager is back on page 0 and the register entry shows.
        MainActivityTest.await(() -> EngConfigManager.getInstance().getEngConfig() == null);
        assertNull(PreferenceTool.getString("eng_config"));
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvRegister).getVisibility());

        // The backend has forgotten the device now: a second unregistration is refused.
        EngConfigManager.getInstance().setEngConfig(config);
        activity.findViewById(R.id.ctb).performLongClick();
        confirm(null);
        // The refusal arrives as a toast carrying the backend's message, so it is awaited rather
        // than read at once.
        MainActivityTest.await(() -> "设备未注册".equals(ShadowToast.getTextOfLatestToast()));

        // With no registration at all, confirming sends nothing and the screen stays up.
        EngConfigManager.getInstance().setEngConfig(null);
        activity.findViewById(R.id.ctb).performLongClick();
        confirm(null);
        assertNull(EngConfigManager.getInstance().getEngConfig());
    }

    @Test
    public void aLongPressOnTheSnEditsItWithEightCharacters() {
        openMeTab();
        TextView sn = activity.findViewById(R.id.tvSN);
        assertTrue(sn.performLongClick());
        confirm("AB12CD34");
        // An eight-character entry updates both the label and the id DeviceManager holds.
        assertEquals("设备号：AB12CD34", sn.getText().toString());
        assertEquals("AB12CD34", DeviceManager.getInstance().getDeviceId());

        sn.performLongClick();
        // Seven characters are rejected with a toast, and the earlier id is kept.
        confirm("AB12CD3");
        assertEquals("SN位数不正确", ShadowToast.getTextOfLatestToast());
        assertEquals("AB12CD34", DeviceManager.getInstance().getDeviceId());
    }
}
