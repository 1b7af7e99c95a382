/*
 * Thin fluent front end over DownloadHelper, which chooses and runs the actual download through
 * downloadDispatcher. getInstance returns a new object every time, so settings such as save path,
 * Retrofit, thread count and retry count apply only to the chain they were set on. download can be
 * bound to an activity lifecycle, and transform lets another Observable start a download for each
 * item it emits.
 */
package com.torbenex.attendance.data.download;

import com.torbenex.attendance.data.download.entity.DownloadStatus;
import com.torbenex.attendance.data.download.function.DownloadHelper;
import com.trello.rxlifecycle.LifecycleTransformer;
import com.trello.rxlifecycle.RxLifecycle;
import com.trello.rxlifecycle.android.ActivityEvent;

import java.io.File;

import retrofit2.Retrofit;

import rx.Observable;
import rx.functions.Func1;

/**
 * Rx进行下载封装操作类
 */

public class RxDownload {

    private DownloadHelper mDownloadHelper;

    private RxDownload() {
        mDownloadHelper = new DownloadHelper();
    }

    public static RxDownload getInstance() {
        return new RxDownload();
    }

    public RxDownload defaultSavePath(String savePath) {
        mDownloadHelper.setDefaultSavePath(savePath);
        return this;
    }

    public RxDownload retrofit(Retrofit retrofit) {
        mDownloadHelper.setRetrofit(retrofit);
        return this;
    }

    public RxDownload maxThread(int maxThreads) {
        mDownloadHelper.setMaxThreads(maxThreads);
        return this;
    }

    public RxDownload maxRetryCount(int maxRetryCount) {
        mDownloadHelper.setMaxRetryCount(maxRetryCount);
        return this;
    }

    public File[] getRealFiles(String url, String saveName) {
        String[] paths = mDownloadHelper.getRealFilePaths(url, saveName);
        // Expects getRealFilePaths to return at least three paths; the first three are wrapped as
        // Files in order.
        File[] files = new File[3];
        files[0] = new File(paths[0]);
        files[1] = new File(paths[1]);
        files[2] = new File(paths[2]);
        return files;
    }

    public Observable<DownloadStatus> download(String url, String saveName, String savePath) {
        // Without a lifecycle, the download is not tied to an activity and runs until it ends or
        // is unsubscribed.
        return download(url, saveName, savePath, null);
    }

    public Observable<DownloadStatus> download(String url, String saveName, String savePath, Observable<ActivityEvent> event) {
        Observable<DownloadStatus> observable = mDownloadHelper.downloadDispatcher(url, saveName, savePath);
        if (event != null) {
            return observable.compose(this.<DownloadStatus>bindUntilEvent(event, ActivityEvent.DESTROY));
        } else {
            return observable;
        }
    }

    public <T> Observable.Transformer<T, DownloadStatus> transform(final String url, final String saveName, final String savePath) {
        return new Observable.Transformer<T, DownloadStatus>() {
            @Override
            public Observable<DownloadStatus> call(Observable<T> downloadObservable) {
                // Each upstream item starts its own download of the same url into the same file,
                // and all their statuses are merged.
                return downloadObservable.flatMap(new Func1<T, Observable<DownloadStatus>>() {
                    @Override
                    public Observable<DownloadStatus> call(T t) {
                        return download(url, saveName, savePath);
                    }
                });
            }
        };
    }

    /**
     * Completes the wrapped stream when mLifecycleSubject emits untilEvent.
     */
    public <T> LifecycleTransformer<T> bindUntilEvent(Observable<ActivityEvent> mLifecycleSubject, ActivityEvent untilEvent) {
        return RxLifecycle.bindUntilEvent(mLifecycleSubject, untilEvent);
    }

}
