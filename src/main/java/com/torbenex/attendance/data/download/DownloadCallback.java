/*
 * Base listener for one download. Subclasses must handle success and failure, while start and
 * progress are optional no-ops, and progress is delivered only when isProgressEnable() is
 * overridden to return true.
 */
package com.torbenex.attendance.data.download;

import com.torbenex.attendance.data.download.entity.DownloadStatus;

import java.io.File;

/**
 * 主要用于回调数据
 */

public abstract class DownloadCallback {


    /**
     * 是否打开进度回调
     */
    public boolean isProgressEnable(){
        return false;
    }

    public void onProgress(DownloadStatus status){};

    public void onStart() {};

    public abstract void onSuccess(File file);

    public abstract void onFailed(Exception exception);


}
