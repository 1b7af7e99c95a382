/*
 * Immutable description of one download: source URL, target directory and file name, plus a check
 * that all three are set.
 */
package com.torbenex.attendance.data.download.pre;

import android.text.TextUtils;

public class PreDownloadBean {

    private String url;
    private String saveDir;
    private String saveName;

    public PreDownloadBean(String url, String saveDir, String saveName) {
        this.url = url;
        this.saveDir = saveDir;
        this.saveName = saveName;
    }

    public String getUrl() {
        return url;
    }

    public String getSaveDir() {
        return saveDir;
    }

    public String getSaveName() {
        return saveName;
    }

    /**
     * Returns false for a null bean or any empty field. The URL is also the key for queueing,
     * caching and tracking active downloads, so the queue, the loop and getDownload all reject
     * beans that fail this check.
     */
    public static boolean isAvailable(PreDownloadBean bean) {
        if (bean == null
                || TextUtils.isEmpty(bean.url)
                || TextUtils.isEmpty(bean.saveDir)
                || TextUtils.isEmpty(bean.saveName)) {
            return false;
        }

        return true;
    }
}
