/*
 * Shows and hides a small loading dialog in response to Handler messages. SHOW_PROGRESS_DIALOG
 * builds and shows the dialog, taking the label from obj and the top and bottom margins from arg1
 * and arg2. DISMISS_PROGRESS_DIALOG closes it and stops its frame animation. At most one dialog
 * exists at a time. When the handler is built cancelable, cancelling the dialog calls the
 * ProgressCancelListener.
 */
package com.torbenex.lib_common.net.progress;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torbenex.lib_common.R;
import com.torbenex.lib_common.utils.DensityUtil;

public class ProgressDialogHandler extends Handler {
    public static final int SHOW_PROGRESS_DIALOG = 1;
    public static final int DISMISS_PROGRESS_DIALOG = 2;
    private AnimationDrawable mLoadingAnimation;
    private Context context;
    private ProgressCancelListener mProgressCancelListener;
    private Dialog progressDialog;
    private boolean cancelable;

    public ProgressDialogHandler(Context context, ProgressCancelListener progressCancelListener, boolean cancelable) {
        this.context = context;
        this.mProgressCancelListener = progressCancelListener;
        this.cancelable = cancelable;
    }


    /**
     * Does nothing while a dialog already exists, so repeated show messages never stack dialogs;
     * only dismissProgressDialog clears the field and allows a new one.
     */
    private void initProgressDialog(String desc, int topMargin, int bottomMargin) {
        if (progressDialog == null) {
            progressDialog = new Dialog(context, R.style.CommonDialogStyle);
            progressDialog.setCancelable(cancelable);
            Window window = progressDialog.getWindow();
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.layout_loading_progress, null);

            TextView tvLoading = v.findViewById(R.id.tv_loading_desc);
            if (!TextUtils.isEmpty(desc)) {
                tvLoading.setText(desc);
            }
            View ivLoading = v.findViewById(R.id.iv_loading);
            // A background that is not an AnimationDrawable throws ClassCastException here, which
            // handleMessage catches and prints.
            mLoadingAnimation = (AnimationDrawable) ivLoading.getBackground();
            if (mLoadingAnimation != null && !mLoadingAnimation.isRunning()) {
                mLoadingAnimation.start();
            }
            progressDialog.setContentView(v);

            if (window != null) {
                // Turns off dimming of the screen behind the dialog.
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                WindowManager.LayoutParams lp = window.getAttributes();
                // The window is a fixed 80dp square, converted to pixels for the screen density.
                lp.width = DensityUtil.dip2px(context, 80.0F);
                lp.height = DensityUtil.dip2px(context, 80.0F);
                window.setAttributes(lp);
                // Reads the layout params assigned by setContentView above; the margins from arg1
                // and arg2 are in pixels and shrink the content inside the 80dp window.
                FrameLayout.LayoutParams ll = (FrameLayout.LayoutParams) v.getLayoutParams();
                ll.width = ViewGroup.LayoutParams.MATCH_PARENT;
                ll.height = ViewGroup.LayoutParams.MATCH_PARENT;
                ll.topMargin = topMargin;
                ll.bottomMargin = bottomMargin;
                v.setLayoutParams(ll);
            }
            // The cancel listener is called without a null check, so a cancelable handler needs a
            // non-null ProgressCancelListener.
            if (cancelable) {
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        mProgressCancelListener.onCancelProgress();
                    }
                });
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Stops and drops the animation along with the dialog, so the next show starts a fresh
            // one.
            if (mLoadingAnimation != null && mLoadingAnimation.isRunning()) {
                mLoadingAnimation.stop();
                mLoadingAnimation = null;
            }
            // Clearing the field lets the next SHOW message build a new dialog.
            progressDialog = null;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Exceptions thrown while building, showing or dismissing are printed and dropped, so a
        // failure does not propagate out of handleMessage.
        try {
            switch (msg.what) {
                case SHOW_PROGRESS_DIALOG:
                    // Example: what 1, obj "Loading", arg1 20 and arg2 0 shows the "Loading" label
                    // with a 20px top margin.
                    initProgressDialog((String) msg.obj, msg.arg1, msg.arg2);
                    break;
                case DISMISS_PROGRESS_DIALOG:
                    dismissProgressDialog();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
