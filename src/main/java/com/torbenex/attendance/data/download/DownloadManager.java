/*
 * Starts a download and turns its stream of DownloadStatus values into DownloadCallback calls,
 * returning the Subscription so the caller can cancel. rangeDownload draws from a new RxDownload
 * and normalDownload from the shared NormalDownload; otherwise the two methods are identical. Work
 * runs on the io scheduler and every callback runs on the Android main thread. Success is
 * signalled from onNext on a completed status after checking that the saved file exists, and
 * onCompleted does nothing.
 */
package com.torbenex.attendance.data.download;

import com.torbenex.attendance.data.download.entity.DownloadStatus;
import com.trello.rxlifecycle.android.ActivityEvent;

import java.io.File;
import java.io.FileNotFoundException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DownloadManager {


    /**
     * When event is not null, the download ends once it emits ActivityEvent.DESTROY; the result is
     * looked up at saveDir + separator + saveName.
     */
    public static Subscription rangeDownload(String url, final String saveName, final String saveDir, Observable<ActivityEvent> event, final DownloadCallback callback) {
        return RxDownload.getInstance()
                .download(url, saveName, saveDir, event)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<DownloadStatus>() {

                    @Override
                    public void onStart() {
                        if (callback != null) {
                            callback.onStart();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (callback != null) {
                            // Only the message of the original Throwable is passed on; its type
                            // and cause are not kept.
                            callback.onFailed(new Exception(e.getMessage()));
                        }
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(DownloadStatus status) {
                        if (callback != null) {
                            // When enabled, progress is sent for every status, including the final
                            // one, before success is checked.
                            if (callback.isProgressEnable()) {
                                callback.onProgress(status);
                            }
                            if (status.isDownloadCompleted()) {
                                File file = new File(saveDir + File.separator + saveName);
                                if (file.exists()) {
                                    callback.onSuccess(file);
                                } else {
                                    // Goes through this subscriber's own onError, so the callback
                                    // gets onFailed instead of onSuccess.
                                    onError(new FileNotFoundException("unknown error, download file not found !"));
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Same as rangeDownload, but the source is NormalDownload's single-request stream, which can
     * answer from a file already on disk.
     */
    public static Subscription normalDownload(String url, final String saveName, final String saveDir, Observable<ActivityEvent> event, final DownloadCallback callback) {
        return NormalDownload.getInstance()
                .download(url, saveName, saveDir, event)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<DownloadStatus>() {
                    @Override
                    public void onStart() {
                        if (callback != null) {
                            callback.onStart();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (callback != null) {
                            // As in rangeDownload, the failure carries only the message text.
                            callback.onFailed(new Exception(e.getMessage()));
                        }
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(DownloadStatus status) {
                        if (callback != null) {
                            if (callback.isProgressEnable()) {
                                callback.onProgress(status);
                            }
                            if (status.isDownloadCompleted()) {
                                File file = new File(saveDir + File.separator + saveName);
                                if (file.exists()) {
                                    callback.onSuccess(file);
                                } else {
                                    onError(new FileNotFoundException("unknown error, download file not found !"));
                                }
                            }
                        }
                    }
                });
    }


}
