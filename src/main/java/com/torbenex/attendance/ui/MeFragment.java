/*
 * Runs the device settings screen. It activates the face recognition SDK license from a typed or
 * scanned code, toggles liveness control, shows and edits the device serial, and unregisters the
 * device on a long press of the title bar. The activate button sends the code to FaceAuth and, on
 * success, saves it under the license_id preference, then loads the face models through
 * FaceSDKManager, which publishes the result in its static initModelSuccess flag. The scan icon
 * asks for camera permission and opens ScanQRCodeActivity with request code 100, and a matching OK
 * result fills the code field. Unregistering calls the server, drops the stored EngConfig and then
 * wipes AppConfig's cache and the local databases off the main thread.
 */
package com.torbenex.attendance.ui;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import com.baidu.idl.main.facesdk.FaceAuth;
import com.baidu.idl.main.facesdk.callback.Callback;
import com.example.datalibrary.db.DBManager;
import com.example.datalibrary.listener.SdkInitListener;
import com.example.datalibrary.manager.FaceSDKManager;
import com.example.datalibrary.model.SingleBaseConfig;
import com.example.datalibrary.utils.FaceUtils;
import com.torbenex.attendance.R;
import com.torbenex.attendance.data.EngConfigManager;
import com.torbenex.attendance.data.download.AppConfig;
import com.torbenex.attendance.network.ApiRequestBody;
import com.torbenex.attendance.network.ApiRequestCallback;
import com.torbenex.attendance.network.ServerUtils;
import com.torbenex.attendance.utils.AESUtils;
import com.torbenex.attendance.utils.IntentUtil;
import com.torbenex.attendance.utils.RxUtils;
import com.torbenex.lib_common.base.BasePresenter;
import com.torbenex.lib_common.base.BaseViewImpl;
import com.torbenex.lib_common.base.MVPBaseLazyFragment;
import com.torbenex.lib_common.db.DaoManager;
import com.torbenex.lib_common.device.DeviceManager;
import com.torbenex.lib_common.net.callback.LXThrowable;
import com.torbenex.lib_common.permissions.OnPermissionCallback;
import com.torbenex.lib_common.permissions.XXPermissions;
import com.torbenex.lib_common.utils.DensityUtil;
import com.torbenex.lib_common.utils.LogUtils;
import com.torbenex.lib_common.utils.PreferenceTool;
import com.torbenex.lib_common.utils.ToastUtils;
import com.torbenex.lib_common.view.RoundedTextView;

import java.util.List;
import java.util.concurrent.Callable;

import rx.Single;
import rx.schedulers.Schedulers;

/**
 * 页面描述：个人中心
 */
public class MeFragment extends MVPBaseLazyFragment {

    private CommonTitleBar ctb;
    
    private AppCompatEditText etFaceCode;
    
    private RoundedTextView rtvActivate;
    
    private TextView tvActivateStatus;

    /**
     * Code as submitted, after hyphen formatting; the license success callback reads this field to
     * save it to preferences.
     */
    private String faceCode;

    private ImageView ivScan;

    private Switch stLiving;

    private TextView tvDeviceId;
    
    private TextView tvSN;

    private View viewEmpty;

    /**
     * Request code for the QR scan; onActivityResult reads the scan extra only when this code
     * comes back with RESULT_OK.
     */
    private static final int request_code_scan_result = 100;


    @Override
    public void init(View view) {
        ctb = view.findViewById(R.id.ctb);
        tvSN = view.findViewById(R.id.tvSN);
        ivScan = view.findViewById(R.id.ivScan);
        rtvActivate = (RoundedTextView) view.findViewById(R.id.rtvActivate);
        etFaceCode = (AppCompatEditText) view.findViewById(R.id.etFaceCode);
        tvActivateStatus = (TextView) view.findViewById(R.id.tvActivateStatus);
        tvDeviceId = view.findViewById(R.id.tvDeviceId);
        stLiving = view.findViewById(R.id.st_living);
        viewEmpty = view.findViewById(R.id.viewEmpty);
        // The switch starts from the persisted liveness setting. The change listener is attached
        // further down, so this initial setChecked does not write the value back.
        stLiving.setChecked(SingleBaseConfig.getBaseConfig().isLivingControl());


        // The status label is shown only when a license code was saved by an earlier successful
        // activation.
        tvActivateStatus.setVisibility(TextUtils.isEmpty(PreferenceTool.getString("license_id", "")) ? View.INVISIBLE : View.VISIBLE);
        rtvActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Blank or whitespace-only input shows a toast asking for the face SDK activation
                // code, and nothing is sent.
                if (TextUtils.isEmpty(etFaceCode.getText().toString().trim())) {
                    ToastUtils.showToast("请输入人脸识别sdk激活码");
                    return;
                }
                faceCode = etFaceCode.getText().toString().trim();
                // Format a bare 16-character code as XXXX-XXXX-XXXX-XXXX
                if (!faceCode.contains("-") && faceCode.length() == 16) {
                    // For example, ABCD1234EFGH5678 becomes ABCD-1234-EFGH-5678. If any of the 16
                    // characters is not a letter or digit, the pattern does not match and the code
                    // is sent unchanged.
                    faceCode = faceCode.replaceAll("([A-Za-z0-9]{4})([A-Za-z0-9]{4})([A-Za-z0-9]{4})([A-Za-z0-9]{4})",
                            "$1-$2-$3-$4");
                }

                // Toasts from this callback are posted to the main looper, so they show on the
                // main thread whichever thread delivers the result, even after the screen is left.
                new FaceAuth().initLicenseOnLine(mContext, faceCode, new Callback() {
                    @Override
                    public void onResponse(int code, String msg) {

                        // Only code 0 counts as success: the code is persisted and the face models
                        // are loaded. Any other code only shows the activation-failed toast.
                        if (code == 0) {
                            PreferenceTool.putString("license_id", faceCode);
                            LogUtils.e(Thread.currentThread().getName());
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showToast("激活成功");
                                }
                            });
                            // Models are loaded only after the license succeeds. The outcome is
                            // published through the static FaceSDKManager.initModelSuccess flag,
                            // and push setup starts only on model success.
                            FaceSDKManager.getInstance().initModel(mContext, FaceUtils.getInstance().getBDFaceSDKConfig(), new SdkInitListener() {
                                @Override
                                public void initStart() {
                                    LogUtils.e("initStart");

                                }

                                @Override
                                public void initLicenseSuccess() {
                                    LogUtils.e("initLicenseSuccess");
                                }

                                @Override
                                public void initLicenseFail(int errorCode, String msg) {
                                    LogUtils.e("initLicenseFail");
                                }

                                @Override
                                public void initModelSuccess() {
                                    LogUtils.e("initModelSuccess");
                                    FaceSDKManager.initModelSuccess = true;
                                    FaceSDKManager.getInstance().initPush(mContext);

                                }

                                @Override
                                public void initModelFail(int errorCode, String msg) {
                                    // A failed load resets the shared flag to false, even if an
                                    // earlier load had set it.
                                    FaceSDKManager.initModelSuccess = false;
                                }
                            });
                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showToast("激活失败");
                                }
                            });
                        }
                    }

                });
            }
        });
        ivScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermission();
            }
        });
        ctb.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long press opens a non-cancelable confirmation warning that all data will be
                // cleared. Only the positive button goes on to unregister.
                new AlertDialog.Builder(mContext)
                        .setTitle("确认注销吗？")
                        .setMessage("注销后数据将全部清空！！")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Passes deviceId exactly as the config stores it, in the same
                                // undecrypted form that init decrypts for display. With no
                                // registration there is nothing to unregister.
                                if (EngConfigManager.getInstance().getEngConfig() != null) {
                                    unRegister(EngConfigManager.getInstance().getEngConfig().deviceId);
                                }
                            }
                        })
                        .setCancelable(false)
                        .show();
                return true;
            }
        });

        // Consume the long press without any action
        viewEmpty.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // Each toggle writes straight to the shared base config, which is also where init reads
        // the starting state.
        stLiving.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SingleBaseConfig.getBaseConfig().setLivingControl(isChecked);
            }
        });

        // A long press on the serial label opens the dialog that edits the device serial.
        tvSN.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showModifySN();
                return true;
            }
        });


        // The serial comes from DeviceManager, which showModifySN updates along with this label.
        tvSN.setText("设备号：" + DeviceManager.getInstance().getDeviceId());

        if (EngConfigManager.getInstance().getEngConfig() != null) {
            // The label is filled only when a registration config exists; its stored deviceId is
            // AES-decrypted with the app key for display.
            tvDeviceId.setText("Device Id：" + AESUtils.decrypt(EngConfigManager.getInstance().getEngConfig().deviceId, "YOUR_APP_KEY_16B"));
        }
    }

    /**
     * Puts the scanned text into the code field and moves the cursor to its end. Other request
     * codes and canceled results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == request_code_scan_result) {
                String rawResult = data.getStringExtra("extra_scan_qrcode_data");
                etFaceCode.setText(rawResult);
                etFaceCode.setSelection(rawResult.length());
            }
        }
    }

    /**
     * Builds a masked one-line password field inside a dialog. The positive button compares the
     * text with a fixed value and shows a wrong-password toast when it differs.
     */
    private void showPasswordDialog() {
        final EditText editText = new EditText(getActivity());
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        editText.setLines(1);
        editText.setHint("输入密码");
        editText.setHintTextColor(Color.parseColor("#858a8f"));
        new AlertDialog.Builder(getActivity())
                .setTitle("进入设置菜单")
                .setMessage("请输入密码: ")
                .setView(editText)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (editText.getText().toString().equals("YOUR_PASSWORD")) {
                            dialog.dismiss();
                        } else {
                            ToastUtils.showToast("密码错误");
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
        // The field has layout params only after show() has added it to the dialog's frame, so the
        // 16dp side margins are applied afterwards.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) editText.getLayoutParams();
        layoutParams.rightMargin = DensityUtil.dip2px(getActivity(), 16);
        layoutParams.leftMargin = DensityUtil.dip2px(getActivity(), 16);
        editText.setLayoutParams(layoutParams);
    }

    /**
     * Sends deviceId to the unregister endpoint through the shared scheduler transformer. The call
     * is bound to the fragment lifecycle, so callbacks stop once the fragment is gone.
     */
    private void unRegister(String deviceId) {
        ServerUtils.getCommonApi().unRegister(ApiRequestBody.newBuilder()
                .put("deviceId", deviceId)
                .build())
                .compose(RxUtils.getSchedulerTransformer())
                .compose(bindToLifecycle())
                .subscribe(new ApiRequestCallback<Void>(getContext()) {
                    @Override
                    public void onSucceeded(Void data) {
                        // The config is cleared first, in the callback, so the registration is
                        // gone while the slower data wipe is still running on the IO scheduler.
                        EngConfigManager.getInstance().setEngConfig(null);
                        Single.fromCallable(new Callable<Boolean>() {
                            @Override
                            public Boolean call() {
                                return clearCache();
                            }
                        }).subscribeOn(Schedulers.io()).subscribe();
                    }

                    @Override
                    public void onFailed(LXThrowable throwable) {
                        super.onFailed(throwable);
                        ToastUtils.showToast(throwable.message);
                    }
                });
    }

    /**
     * Wipes AppConfig's cache, the DBManager table and DaoManager's data, in that order. It
     * returns true only so it fits Single.fromCallable.
     */
    private boolean clearCache() {
        AppConfig.getInstance().clearCache();
        DBManager.getInstance().clearTable();
        DaoManager.deleteAll();
        return true;
    }

    /**
     * Camera permission is required before scanning. Once it is granted, the scanner opens with
     * request code 100.
     */
    private void requestPermission() {
        XXPermissions.with(this)
                .permission(new String[]{Manifest.permission.CAMERA})
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // With a single requested permission, all is true only when the camera
                        // permission was granted.
                        if (all) {
                            ScanQRCodeActivity.startActivityForResult(getActivity(),  request_code_scan_result);
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage("为保证此功能正常运行，请允许以下权限申请")
                                .setTitle("权限申请")
                                .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // never means the user chose not to be asked again, so
                                        // only the system settings page can grant it. Otherwise
                                        // the request is asked again, and this repeats for as long
                                        // as the user keeps refusing.
                                        if (never) {
                                            IntentUtil.toPermissionsSettings(getActivity());
                                        } else {
                                            dialog.dismiss();
                                            requestPermission();
                                        }
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Cancel ends the whole app process, not just this screen.
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }
                                })
                                .show();
                    }
                });
    }


    /**
     * setMaxEms only limits the field's width. The eight-character rule is checked on confirm
     * against the trimmed text, so " 12345678 " is accepted as 12345678.
     */
    private void showModifySN() {
        final EditText editText = new EditText(getActivity());
        editText.setMaxEms(8);
        editText.setLines(1);
        editText.setHint("输入8位SN码");
        editText.setHintTextColor(Color.parseColor("#858a8f"));
        new AlertDialog.Builder(getActivity())
                .setTitle("进入设置菜单")
                .setMessage("请输入8位SN编码")
                .setView(editText)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (editText.getText().toString().trim().length() == 8) {
                            dialog.dismiss();
                            tvSN.setText("设备号：" + editText.getText().toString().trim());
                            // The new serial is saved through DeviceManager, so later register and
                            // report requests in RegisterActivity send it as deviceSn.
                            DeviceManager.getInstance().setDeviceId(editText.getText().toString().trim());
                        } else {
                            showToast("SN位数不正确");
                        }

                    }
                })
                .setNegativeButton("取消", null)
                .show();
        // Same reason as the password dialog: the layout params exist only after show(), so the
        // margins are set afterwards.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) editText.getLayoutParams();
        layoutParams.rightMargin = DensityUtil.dip2px(getActivity(), 16);
        layoutParams.leftMargin = DensityUtil.dip2px(getActivity(), 16);
        editText.setLayoutParams(layoutParams);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_me;
    }

    /**
     * No presenter or view is created for this screen; the base fragment receives null for both.
     */
    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public BaseViewImpl createView() {
        return null;
    }

}
