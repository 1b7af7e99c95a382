/*
 * Registers this device with the server under a project ID that is typed in or read from a scanned
 * QR code. The register button checks the field and calls register, which posts the device serial
 * and project ID. On a successful response it first fires a separate device report, then stores
 * the returned EngConfig in EngConfigManager and closes the screen. The scan icon needs camera
 * permission and opens ScanQRCodeActivity with request code 100. onActivityResult then pulls the
 * eng_code query parameter out of the scanned URL into the field.
 */
package com.torbenex.attendance.ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import com.jakewharton.rxbinding2.view.RxView;
import com.torbenex.attendance.Application;
import com.torbenex.attendance.R;
import com.torbenex.attendance.data.EngConfigManager;
import com.torbenex.attendance.model.EngConfig;
import com.torbenex.attendance.network.ApiRequestBody;
import com.torbenex.attendance.network.ApiRequestCallback;
import com.torbenex.attendance.network.ServerUtils;
import com.torbenex.attendance.utils.AESUtils;
import com.torbenex.attendance.utils.IntentUtil;
import com.torbenex.attendance.utils.RxUtils;
import com.torbenex.lib_common.base.BasePresenter;
import com.torbenex.lib_common.base.BaseResponse;
import com.torbenex.lib_common.base.BaseViewImpl;
import com.torbenex.lib_common.base.MVPBaseActivity;
import com.torbenex.lib_common.device.DeviceManager;
import com.torbenex.lib_common.net.callback.CustomObserver;
import com.torbenex.lib_common.net.callback.LXThrowable;
import com.torbenex.lib_common.permissions.OnPermissionCallback;
import com.torbenex.lib_common.permissions.XXPermissions;
import com.torbenex.lib_common.utils.DeviceIdUtil;
import com.torbenex.lib_common.utils.ToastUtils;
import com.torbenex.lib_common.view.RoundedTextView;

import io.reactivex.functions.Consumer;

import java.util.List;

import okhttp3.HttpUrl;

public class RegisterActivity extends MVPBaseActivity implements BaseViewImpl {

    private RoundedTextView rtvRegister;

    private AppCompatEditText etEngId;

    private TextView tvSN;

    private ImageView ivScan;

    private static final int request_code_scan_result = 100;

    /**
     * Starts the screen with a plain explicit intent that carries no extras.
     */
    public static void actionStart(Context context) {
        context.startActivity(new Intent(context, RegisterActivity.class));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_register;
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
        etEngId = findViewById(R.id.etEngId);
        rtvRegister = findViewById(R.id.rtvRegister);
        ivScan = findViewById(R.id.ivScan);
        tvSN = findViewById(R.id.tvSN);
        // Clicks pass through the lifecycle binding and the shared click transformer before
        // reaching the handler. Only a fully empty field is rejected; the text is not trimmed here
        // or when it is sent.
        RxView.clicks(rtvRegister)
                .compose(this.<Object>bindToLifecycle())
                .compose(RxUtils.getClickTransformer())
                .subscribe(new CustomObserver<Object>() {
                    @Override
                    public void accept(Object click) {
                        if (TextUtils.isEmpty(etEngId.getText().toString())) {
                            ToastUtils.showToast("请输入工程ID");
                        } else {
                            register();
                        }
                    }
                });
        RxView.clicks(ivScan)
                .compose(this.<Object>bindToLifecycle())
                .compose(RxUtils.getClickTransformer())
                .subscribe(new CustomObserver<Object>() {
                    @Override
                    public void accept(Object click) {
                        requestPermission();
                    }
                });
        // The keyboard opens on the project ID field, and the device serial is shown from
        // DeviceManager.
        showSoftInput(etEngId);
        tvSN.setText("设备号：" + DeviceManager.getInstance().getDeviceId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == request_code_scan_result) {
                String url = data.getStringExtra("extra_scan_qrcode_data");
                // Scanned text is reduced to its eng_code parameter, so content that isn't such a
                // URL clears the field.
                url = getEngCode(url);
                etEngId.setText(url);
                etEngId.setSelection(url.length());
            }
        }
    }

    /**
     * Parses the content as an http or https URL with OkHttp's HttpUrl and returns its eng_code
     * query value. It returns an empty string when parsing fails or the parameter is missing or
     * empty. For example, a URL whose query holds eng_code=A1 gives A1, while the plain text A1
     * gives an empty string.
     */
    private String getEngCode(String content) {
        HttpUrl httpUrl = HttpUrl.parse(content);
        if (httpUrl != null) {
            if (!TextUtils.isEmpty(httpUrl.queryParameter("eng_code"))) {
                return httpUrl.queryParameter("eng_code");
            }
        }
        return "";
    }


    private void requestPermission() {
        XXPermissions.with(this)
                .permission(new String[]{Manifest.permission.CAMERA})
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            ScanQRCodeActivity.startActivityForResult(RegisterActivity.this,  request_code_scan_result);
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        new AlertDialog.Builder(RegisterActivity.this)
                                .setMessage("为保证此功能正常运行，请允许以下权限申请")
                                .setTitle("权限申请")
                                .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Unlike the fragment's version, sending the user to
                                        // settings also finishes this screen, and cancel finishes
                                        // it before killing the process.
                                        if (never) {
                                            IntentUtil.toPermissionsSettings(RegisterActivity.this);
                                            finish();
                                        } else {
                                            dialog.dismiss();
                                            requestPermission();
                                        }
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }
                                })
                                .show();
                    }
                });
    }

    private void register() {
        // deviceSn and the suffix of deviceName both use DeviceManager's serial, so a serial
        // edited in MeFragment is what gets registered.
        ServerUtils.getCommonApi().register(ApiRequestBody.newBuilder()
                .put("productId", "qr-face-gate")
                .put("deviceName", "人脸设备test：" + DeviceManager.getInstance().getDeviceId())
                .put("deviceSn", DeviceManager.getInstance().getDeviceId())
                .put("engId", etEngId.getText().toString())
                .build())
                .doOnNext(new Consumer<BaseResponse<EngConfig>>() {
                    @Override
                    public void accept(BaseResponse<EngConfig> response) {

                        if (response.isSuccess()) {
                            reportDevice(response.getData());
                        }
                    }
                })
                .compose(RxUtils.<BaseResponse<EngConfig>>getSchedulerTransformer())
                .compose(this.<BaseResponse<EngConfig>>bindToLifecycle())
                .subscribe(new ApiRequestCallback<EngConfig>(getContext()) {
                    @Override
                    public void onSucceeded(EngConfig data) {
                        // MeFragment reads this stored config for its Device Id label and its
                        // unregister call. Finishing returns to the previous screen.
                        EngConfigManager.getInstance().setEngConfig(data);
                        finish();
                    }

                    @Override
                    public void onFailed(LXThrowable throwable) {
                        super.onFailed(throwable);
                        ToastUtils.showToast(throwable.message);
                    }
                });

    }

    /**
     * Sends device and project details from the new config to the reporting endpoint. Its result
     * is not observed; a failure is only logged.
     */
    private void reportDevice(EngConfig config) {

        // sk carries an AES-encrypted string made of a fixed prefix, a comma and the current time
        // in milliseconds. deviceFullSn comes from DeviceIdUtil, while deviceSn is DeviceManager's
        // possibly edited serial.
        ServerUtils.getCommonApi().reportDevice("system", ApiRequestBody.newBuilder()
                .put("sk", AESUtils.encrypt("YOUR_SK_SECRET," + System.currentTimeMillis(), "YOUR_APP_SECRET"))
                .put("deviceSn", DeviceManager.getInstance().getDeviceId())
                .put("deviceFullSn", DeviceIdUtil.getDeviceId(Application.getInstance()))
                .put("deviceId", config.deviceId)
                .put("engId", config.engId)
                .put("engName", config.engName)
                .put("mqttUsername", config.mqttUsername)
                .build())
                .subscribe(new CustomObserver<BaseResponse<Void>>() {
                    @Override
                    public void accept(BaseResponse<Void> response) {
                    }
                });


    }

}
