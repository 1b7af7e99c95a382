/*
 * Stand-in for com.example.datalibrary.listener.SdkInitListener, the model-loading listener of the face
 * SDK's data module.
 */
package com.example.datalibrary.listener;

public interface SdkInitListener {

    void initStart();

    void initLicenseSuccess();

    void initLicenseFail(int errorCode, String msg);

    void initModelSuccess();

    void initModelFail(int errorCode, String msg);
}
