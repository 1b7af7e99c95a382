/*
 * Downloads images into the shared download directory, either one by URL or a batch of (name, URL)
 * pairs. In a batch, each pair becomes <name>.jpg, and a file already present and non-empty is
 * reused. Other files are fetched through PreDownloadManager, and each result lands in this
 * instance's files or exceptions list. After each item finishes, updateResult passes the lists
 * gathered so far to the batch callback, as a failure if any exception has been recorded.
 */
package com.torbenex.attendance.data.download;

import android.util.Log;
import android.util.Pair;

import com.torbenex.attendance.data.download.pre.PreDownloadBean;
import com.torbenex.attendance.data.download.pre.PreDownloadManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DownloadImageUtil {

    private int count = 0; // 已完成的下载数
    private int size = 0;// 总下载数
    /**
     * Recreated at the start of every downloadImageList call, together with files.
     */
    private ArrayList<Exception> exceptions;// 当下载失败时，记录异常信息
    private ArrayList<File> files;// 当下载成功时，记录下载后的文件


    public void downLoadImage(String url, DownloadCallback callback) {
        // The file name is the last '/' segment of the URL, taken from getFileFromUrl.
        PreDownloadManager.getDownload(null, new PreDownloadBean(url, AppConfig.getInstance().getDownloadPath(), getFileFromUrl(url)),
                callback);

    }


    public void downloadImageList(List<Pair<String, String>> urls, final DownloadImageListCallBack callBack) {
        files = new ArrayList<>();
        exceptions = new ArrayList<>();
        // A null or empty list is reported as a failure with a single exception when a callback is
        // given.
        if (urls == null || urls.size() == 0) {
            if (callBack != null) {
                exceptions.add(new Exception("urls 不可为空"));
                callBack.onDownLoadFailed(files, exceptions);
                return;
            }
        }
        File file = new File(AppConfig.getInstance().getDownloadPath());
        if (!file.exists()) {
            file.mkdirs();
        }
        size = urls.size();
        for (Pair<String, String> pair : urls) {
            final File imageFile;
            final String fileName = pair.first + ".jpg";
            String filePath = AppConfig.getInstance()
                    .getDownloadPath() + File.separator + fileName;
            imageFile = new File(filePath);
            // A name such as "../a" resolves outside the download directory and is recorded as an
            // exception instead of being downloaded.
            if (!isInsideDir(file, imageFile)) {
                exceptions.add(new Exception("非法的文件名：" + fileName));
                updateResult(callBack);
                continue;
            }
            // A zero-length file counts as missing and is fetched again.
            if (!imageFile.exists() || imageFile.length() <= 0) {
                // 不在缓存文件中
                PreDownloadManager.getDownload(null, new PreDownloadBean(pair.second, AppConfig.getInstance().getDownloadPath(), fileName), new DownloadCallback() {

                    @Override
                    public void onSuccess(File file) {
                        if (file.exists() && file.length() > 0) {
                            // imageFile, not the callback's file, is recorded, so the list holds
                            // the path built from the pair's name.
                            files.add(imageFile);
                        } else {
                            exceptions.add(new Exception("图片下载失败！"));
                        }
                        Log.e("MQTTManager", "callback：" + callBack);
                        updateResult(callBack);
                    }

                    @Override
                    public void onFailed(Exception exception) {
                        exceptions.add(exception);
                        updateResult(callBack);
                    }
                });
            } else {
                files.add(imageFile);
                updateResult(callBack);
            }
        }
    }


    private void updateResult(DownloadImageListCallBack callBack) {
        count++;
        if (callBack == null) {
            return;
        }
        // One recorded exception is enough to report failure, even when other files succeeded.
        if (exceptions.size() != 0) {
            Log.e("MQTTManager", exceptions.toString());
            callBack.onDownLoadFailed(files, exceptions);
        } else {
            callBack.onDownLoadSuccess(files);
        }

    }

    private String getFileFromUrl(String url) {
        if (url == null || url.length() == 0) {
            return "UNKOWN";
        }
        String[] split = url.split(File.separator);
        if (split.length > 1) {
            String name = split[split.length - 1];
            if (name.length() == 0 || ".".equals(name) || "..".equals(name)) {
                return "UNKOWN";
            }
            return name;
        }
        return "UNKOWN";
    }

    private static boolean isInsideDir(File dir, File target) {
        try {
            String base = dir.getCanonicalPath();
            String path = target.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // Any path that cannot be resolved is treated as outside the directory.
            return false;
        }
    }


}
