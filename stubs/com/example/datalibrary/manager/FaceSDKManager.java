/*
 * Stand-in for com.example.datalibrary.manager.FaceSDKManager, the face SDK data module's manager. The
 * licensed face SDK can't be had here: model loading reports the missing licence, and registerFace
 * records each user in DBManager's face-user table.
 */
package com.example.datalibrary.manager;

import android.content.Context;
import android.util.Pair;

import com.baidu.idl.main.facesdk.FaceAuth;
import com.baidu.idl.main.facesdk.model.BDFaceSDKConfig;
import com.example.datalibrary.db.DBManager;
import com.example.datalibrary.listener.SdkInitListener;

import java.io.File;
import java.util.List;

public class FaceSDKManager {

    /** Whether the models are loaded; written by the callers. */
    public static boolean initModelSuccess = false;

    private static final FaceSDKManager INSTANCE = new FaceSDKManager();

    public static FaceSDKManager getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the models. Without a licence they can't be loaded: the listener hears the licence failure
     * and the model failure.
     */
    public void initModel(Context context, BDFaceSDKConfig config, SdkInitListener listener) {
        listener.initStart();
        listener.initLicenseFail(FaceAuth.LICENSE_NOT_AVAILABLE, "face SDK licence not available");
        listener.initModelFail(FaceAuth.LICENSE_NOT_AVAILABLE, "models not loaded: no licence");
    }

    /** Starts the push setup that follows a model load; nothing to set up without the SDK. */
    public void initPush(Context context) {
    }

    /**
     * Registers each (picture file, user id) pair as a face user.
     */
    public void registerFace(List<Pair<File, String>> fileAndUserId, Context context) {
        for (Pair<File, String> pair : fileAndUserId) {
            if (pair.first.exists()) {
                DBManager.getInstance().addUser(pair.second, pair.first.getName());
            }
        }
    }
}
