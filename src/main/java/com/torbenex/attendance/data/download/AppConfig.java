/*
 * Keeps one lazily created instance that picks and caches the app's image download directory and
 * deletes files under it. The directory comes from the app Context and prefers the external files
 * dir. It always ends with a separator, so callers append a file name directly. Deletion by name
 * is confined to that directory by comparing canonical paths, while clearCache removes the whole
 * tree, including the directory itself.
 */
package com.torbenex.attendance.data.download;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.torbenex.attendance.Application;
import com.torbenex.lib_common.utils.LogUtils;

import java.io.File;
import java.io.IOException;

/**
 * 和App相关的全局配置信息
 */

public class AppConfig {

    private static AppConfig sInstance;

    private static final String KEY_NAME = "AppConfig";

    /**
     * 下载路径
     */
    private String mDownloadPath;

    public static AppConfig getInstance() {
        if (sInstance == null) {
            synchronized (AppConfig.class) {
                if (sInstance == null) {
                    sInstance = new AppConfig();
                }
            }
        }
        return sInstance;
    }

    private AppConfig() {

    }

    /**
     * Resolves the path eagerly and logs it; getDownloadPath() also resolves it on first use if
     * init was never called.
     */
    public synchronized void init() {
        mDownloadPath = getDownloadPath(Application.getInstance());
        LogUtils.e("图片存储路径为：" + mDownloadPath);
    }


    public String getDownloadPath() {
        if (TextUtils.isEmpty(mDownloadPath)) {
            mDownloadPath = getDownloadPath(Application.getInstance());
        }
        return mDownloadPath;
    }

    /**
     * 清除图片缓存
     */
    public void clearCache() {
        File file = new File(getDownloadPath());
        deleteFile(file);
    }

    /**
     * 根据名称删除下载目录中的 .jpg 图片
     */
    public void deleteFile(String userId) {
        // A name such as "../x" gives <dir>../x.jpg, whose canonical path lies outside the
        // download directory, so nothing is deleted. mDownloadPath has been filled by the
        // getDownloadPath() call on this line before the check reads it.
        File file = new File(getDownloadPath() + userId + ".jpg");
        if (!isInsideDir(mDownloadPath, file)) {
            return;
        }
        deleteFile(file);
    }

    private static boolean isInsideDir(String dir, File target) {
        if (dir == null) {
            return false;
        }
        try {
            String base = new File(dir).getCanonicalPath();
            String path = target.getCanonicalPath();
            // Appending the separator keeps a sibling such as <dir>-old from passing the prefix
            // test for <dir>.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 递归删除文件
     */
    public void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isFile()) {
            file.delete();
        } else {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    files[i].delete();
                } else {
                    deleteFile(files[i]);
                }
                // Runs after the entry has been handled, so a subdirectory that was just emptied
                // is removed here.
                files[i].delete();
            }
            file.delete();
        }
    }

    /**
     * 获取默认目录
     */
    private String getDownloadPath(Context context) {
        File appSupportDir = null;
        // External storage is used only when it is mounted and getExternalFilesDir returns an
        // existing directory; otherwise the internal files dir is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            appSupportDir = context.getExternalFilesDir(null);
        }
        if (appSupportDir == null || !appSupportDir.exists()) {
            appSupportDir = context.getFilesDir();
        }
        return appSupportDir.getAbsolutePath() + File.separator + "download" + File.separator;
    }

}
