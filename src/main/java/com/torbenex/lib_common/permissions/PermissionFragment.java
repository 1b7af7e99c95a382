/*
 * Headless fragment that runs one permission request. beginRequest attaches it with the permission
 * list in its arguments and the callback on the instance. onCreate asks the system, and the answer
 * is split into granted and denied lists. Those lists go to the global interceptor from
 * XXPermissions, and then the fragment removes itself.
 */
package com.torbenex.lib_common.permissions;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 无界面的Fragment：向系统申请权限，结果交给拦截器后移除自身
 */
public final class PermissionFragment extends Fragment {

    private static final String REQUEST_PERMISSIONS = "request_permissions";
    private static final int REQUEST_CODE = 1024;

    private OnPermissionCallback mCallBack;

    public static void beginRequest(FragmentActivity activity, ArrayList<String> permissions, OnPermissionCallback callback) {
        PermissionFragment fragment = new PermissionFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(REQUEST_PERMISSIONS, permissions);
        fragment.setArguments(bundle);
        // The callback is an object that cannot go into the Bundle, so it is set on the instance
        // before the fragment is added.
        fragment.mCallBack = callback;
        // The instance's toString serves as a per-instance tag. Allowing state loss lets the
        // request start even after the activity has saved its state.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, fragment.toString()).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> permissions = getArguments().getStringArrayList(REQUEST_PERMISSIONS);
        // The code is fixed and never compared on return, because each fragment issues only this
        // one request.
        requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (permissions.length == 0) {
            // An interrupted request is answered with empty arrays: a cancellation, not a grant.
            detach();
            return;
        }
        FragmentActivity activity = getActivity();
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        // grantResults lines up with permissions index by index, so entry i decides where
        // permissions[i] goes.
        for (int i = 0; i < permissions.length; i++) {
            (grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(permissions[i]);
        }
        IPermissionInterceptor interceptor = XXPermissions.getInterceptor();
        if (denied.isEmpty()) {
            // The last argument true tells the interceptor that every requested permission was
            // granted.
            interceptor.grantedPermissions(activity, mCallBack, granted, true);
        } else {
            // After a denial the system offers no rationale only for a permission denied for good.
            boolean never = false;
            for (String permission : denied) {
                // One permission with no rationale is enough. If CAMERA still offers a rationale
                // and LOCATION does not, never becomes true for the whole denied list.
                never |= !shouldShowRequestPermissionRationale(permission);
            }
            interceptor.deniedPermissions(activity, mCallBack, denied, never);
            // On a partial grant the denial is reported first, and then the granted subset follows
            // with false for "not all granted".
            if (!granted.isEmpty()) {
                interceptor.grantedPermissions(activity, mCallBack, granted, false);
            }
        }
        // Both the all-granted and partly-denied paths end here, so the fragment never outlives
        // its one answer.
        detach();
    }

    private void detach() {
        getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
