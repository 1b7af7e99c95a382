/*
 * Stand-in for com.example.datalibrary.utils.FaceUtils of the face SDK's data module: it builds the SDK
 * settings for model loading.
 */
package com.example.datalibrary.utils;

import com.baidu.idl.main.facesdk.model.BDFaceSDKConfig;

public class FaceUtils {

    private static final FaceUtils INSTANCE = new FaceUtils();

    public static FaceUtils getInstance() {
        return INSTANCE;
    }

    public BDFaceSDKConfig getBDFaceSDKConfig() {
        return new BDFaceSDKConfig();
    }
}
