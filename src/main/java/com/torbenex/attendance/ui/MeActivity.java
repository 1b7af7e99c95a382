/*
 * Shows a single fragment declared in its layout and forwards activity results to it; actionStart
 * opens the screen from any given context.
 */
package com.torbenex.attendance.ui;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.torbenex.attendance.R;
import com.torbenex.lib_common.base.BasePresenter;
import com.torbenex.lib_common.base.BaseViewImpl;
import com.torbenex.lib_common.base.MVPBaseActivity;

public class MeActivity extends MVPBaseActivity implements BaseViewImpl {
    private Fragment fragment;

    public static void actionStart(Context context) {
        Intent intent = new Intent(context, MeActivity.class);
        context.startActivity(intent);
    }


    @Override
    public int getLayoutId() {
        return R.layout.activity_me;
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public BaseViewImpl createView() {
        return null;
    }

    @Override
    public void init() {
        // Found in the inflated layout; onActivityResult dereferences it, so it must be found here
        // before any result arrives.
        fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fragment.onActivityResult(requestCode, resultCode, data);
    }
}
