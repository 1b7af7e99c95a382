/*
 * Performs a download as a single request, writing the body to saveDir/saveName and emitting
 * DownloadStatus values as bytes arrive. A SharedPreferences file records, per saved file, the URL
 * digest and final length. When the file on disk still matches that record, no request is made and
 * one status with equal counts is emitted. Otherwise the file is removed and fetched again from
 * the start, progress is emitted on each whole-percent increase, and the record is written only
 * once the byte count matches the reported length.
 */
package com.torbenex.attendance.data.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.torbenex.attendance.Application;
import com.torbenex.attendance.data.download.entity.DownloadStatus;
import com.torbenex.attendance.data.download.function.DownloadService;
import com.torbenex.attendance.network.ServerUtils;
import com.trello.rxlifecycle.LifecycleTransformer;
import com.trello.rxlifecycle.RxLifecycle;
import com.trello.rxlifecycle.android.ActivityEvent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Observable;
import rx.Subscriber;

/**
 * Rx进行下载封装操作类
 */

public class NormalDownload {
    private static final String REC_SUFFIX = "_rec";
    private static final int BUFFER = 8192;//缓冲流8K
    private static NormalDownload sInstance;
    /**
     * Lazily opened by getSp() and shared by all downloads.
     */
    private static SharedPreferences sSp;

    private NormalDownload() {
    }

    public static NormalDownload getInstance() {
        if (sInstance == null) {
            synchronized (NormalDownload.class) {
                if (sInstance == null) {
                    sInstance = new NormalDownload();
                }
            }
        }
        return sInstance;
    }

    public Observable<DownloadStatus> download(final String url, final String saveName, final String saveDir, Observable<ActivityEvent> event) {

        Observable<DownloadStatus> observable = Observable.create(new Observable.OnSubscribe<DownloadStatus>() {
            @Override
            public void call(Subscriber<? super DownloadStatus> subscriber) {
                subscriber.onStart();

                BufferedInputStream in = null;
                FileOutputStream out = null;
                BufferedOutputStream bos = null;
                try {

                    String tempUrlDigest = NetHelper.getMessageDigest(url);
                    File saveFile = new File(saveDir, saveName);
                    // Rejects a saveName such as "../x" whose canonical path falls outside
                    // saveDir.
                    if (saveDir != null && !isInsideDir(new File(saveDir), saveFile)) {
                        throw new FileNotFoundException("非法的文件名:" + saveName);
                    }
                    String saveFileDigest = NetHelper.getMessageDigest(saveFile.getAbsolutePath());

                    // Key is the file name plus a digest of its absolute path; value is the URL
                    // digest plus length, e.g. "<urlDigest>_2048" for a 2048-byte file, so a
                    // different URL or a changed size fails the check.
                    String recKey = saveName + "_" + saveFileDigest;
                    if (saveFile.exists()) {
                        long saveFileLen = saveFile.length();
                        String recValue = tempUrlDigest + "_" + saveFileLen;
                        // 本地已有完整记录的文件时直接返回
                        if (saveFileLen > 0 && checkFileRecord(recKey, recValue)) {
                            subscriber.onNext(new DownloadStatus(saveFileLen, saveFileLen));
                            subscriber.onCompleted();
                            return;
                        } else {
                            // A file without a matching record is treated as partial or stale and
                            // removed, so downloads never resume.
                            saveFile.delete();
                        }
                    } else {
                        File parent = saveFile.getParentFile();
                        if (!parent.exists() && !parent.mkdirs()) {
                            throw new FileNotFoundException("文件夹创建失败:" + parent.getAbsolutePath());
                        }
                    }

                    //发起请求，并返回数据
                    Response<ResponseBody> response = ServerUtils.getRetrofit().create(DownloadService.class).normalDownload(url).execute();

                    if (!response.isSuccessful()) {
                        int code = response.code();
                        String message = "[" + code + "]网络貌似出了点状况";
                        // The HTTP code is attached so getErrorCode() reports it instead of
                        // SERVER_ERROR.
                        throw new NetworkException(NetConst.SERVER_ERROR, message).setResponseCode(response.code()).setRequestUrl(url);
                    }
                    //输出流
                    ResponseBody body = response.body();
                    // OkHttp returns -1 when the length is unknown, which turns off percentage
                    // progress below.
                    long contentLength = body.contentLength();
                    in = new BufferedInputStream(body.byteStream());
                    // append is false, so any leftover content is overwritten.
                    out = new FileOutputStream(saveFile.getAbsolutePath(), false);
                    bos = new BufferedOutputStream(out);


                    byte[] buffer = new byte[BUFFER];
                    long saveFileLen = 0;
                    int len, lastProgress = 0;
                    int percent;
                    while ((len = in.read(buffer)) != -1) {
                        bos.write(buffer, 0, len);
                        saveFileLen += len;
                        // Emits at most once per new whole percent: with contentLength 10000, 8192
                        // bytes gives 81 and emits, and 10000 gives 100 and emits again.
                        if (contentLength > 0 && (percent = (int) (saveFileLen * 100 / contentLength)) > lastProgress) {
                            lastProgress = percent;
                            // The last status means a complete file to its receiver.
                            bos.flush();
                            subscriber.onNext(new DownloadStatus(saveFileLen, contentLength));
                        }
                    }
                    bos.flush();
                    // With an unknown length the byte count becomes the total, so one final status
                    // is emitted and the completeness check below passes.
                    if (contentLength <= 0) {
                        contentLength = saveFileLen;
                        subscriber.onNext(new DownloadStatus(saveFileLen, contentLength));
                    }

                    if (contentLength != saveFileLen) {
                        throw new Exception("不完整的数据包");
                    }

                    // Written only after the length check, so an interrupted download leaves no
                    // record and is deleted on the next attempt.
                    writeFileRecord(recKey, tempUrlDigest + "_" + saveFileLen);
                    subscriber.onCompleted();
                } catch (Throwable e) {
                    // Catching Throwable routes HTTP, IO, path and incomplete-data failures to the
                    // subscriber's onError.
                    subscriber.onError(e);
                } finally {
                    NetHelper.close(bos, in, out);
                }
            }
        }).onBackpressureLatest();
        if (event != null) {
            // Ends the stream when the given lifecycle emits DESTROY.
            return observable.compose(this.<DownloadStatus>bindUntilEvent(event, ActivityEvent.DESTROY));
        } else {
            return observable;
        }
    }


    /**
     * Unlike the checks in AppConfig and DownloadImageUtil, an IOException here propagates and
     * reaches the subscriber through onError.
     */
    private static boolean isInsideDir(File dir, File target) throws IOException {
        String base = dir.getCanonicalPath();
        String path = target.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    private static boolean checkFileRecord(String recKey, String value) {
        String recVal = getSp().getString(recKey, "");
        return recVal.equals(value);
    }

    private static void writeFileRecord(String key, String value) {
        getSp().edit().putString(key, value).apply();
    }

    private static synchronized SharedPreferences getSp() {
        if (sSp == null) {
            sSp = Application.getInstance().getSharedPreferences("downloadRec", Context.MODE_PRIVATE);
        }
        return sSp;
    }


    private <T> LifecycleTransformer<T> bindUntilEvent(Observable<ActivityEvent> mLifecycleSubject, ActivityEvent untilEvent) {
        return RxLifecycle.bindUntilEvent(mLifecycleSubject, untilEvent);
    }

}
