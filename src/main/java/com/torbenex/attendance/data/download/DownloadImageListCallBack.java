/*
 * Receives the outcome of a batch image download as the files obtained plus any exceptions
 * collected.
 */
package com.torbenex.attendance.data.download;

import java.io.File;
import java.util.List;

public interface DownloadImageListCallBack {

    void onDownLoadSuccess(List<File> files);

    void onDownLoadFailed(List<File> files, List<Exception> exceptions);

}
