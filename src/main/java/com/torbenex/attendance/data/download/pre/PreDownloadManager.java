/*
 * Runs background pre-downloads one at a time and lets callers fetch a file that may already be
 * downloaded or still downloading. Each public entry point posts its work to a main-looper
 * Handler. preDownload adds beans to the PreQueue and starts downloadLoop, which takes the head
 * bean and moves to the next one when it finishes. getDownload either returns a cached success,
 * attaches its callback to a running download, or pulls the URL out of the queue and starts it at
 * once. Every finished download goes through notifyResult, which caches the result per URL and
 * notifies the waiting holders.
 */
package com.torbenex.attendance.data.download.pre;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torbenex.attendance.data.download.DownloadCallback;
import com.torbenex.attendance.data.download.DownloadManager;
import com.torbenex.attendance.data.download.NetConst;
import com.torbenex.attendance.data.download.NetworkException;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import rx.Subscription;

public class PreDownloadManager {

    /**
     * Pending beans waiting for downloadLoop, in arrival order.
     */
    private static volatile PreQueue sPreQueue = new PreQueue();

    /**
     * Last result per URL, written by notifyResult on both success and failure, so a later failure
     * replaces an earlier success.
     */
    private static volatile HashMap<String, PreResult> sResultMap = new HashMap<>();

    /**
     * Main-looper handler; public entry points post here, and getDownload delivers its
     * invalid-bean failure on this thread.
     */
    private static volatile Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * URLs with a download in progress, mapped to the Subscription from DownloadManager; an entry
     * lives from downloadNow until notifyResult removes it.
     */
    private static volatile ConcurrentHashMap<String, Subscription>
            sActiveUrls = new ConcurrentHashMap<>();

    /**
     * Holders waiting on each running download, keyed by Subscription so notifyResult can reach
     * them through the URL's entry in sActiveUrls.
     */
    private static volatile HashMap<Subscription, LinkedList<CallbackHolder>>
            sActiveHolders = new HashMap<>();


    /**
     * Queues one bean and starts the loop; both steps run later on the main looper, so this can be
     * called from any thread.
     */
    public static void preDownload(final PreDownloadBean bean) {

        sHandler.post(new Runnable() {
            @Override
            public void run() {
                addBean(bean);
                downloadLoop();
            }
        });
    }

    /**
     * Returns at once for a null or empty list; otherwise every bean is queued inside one posted
     * runnable before the loop starts, so the whole list is queued before the first bean is taken.
     */
    public static void preDownload(final List<PreDownloadBean> list) {
        if (list == null || list.size() == 0) {
            return;
        }

        sHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < list.size(); i++) {
                    addBean(list.get(i));
                }
                downloadLoop();
            }
        });
    }

    /**
     * Skips invalid beans and URLs that already succeeded, are downloading, or are already queued,
     * so a URL is queued at most once. Example: calling preDownload twice with the same URL leaves
     * one queue entry. A URL whose last result was FAIL can be queued again.
     */
    private static boolean addBean(PreDownloadBean bean) {
        if (!PreDownloadBean.isAvailable(bean)) {
            return false;
        }

        PreResult result = sResultMap.get(bean.getUrl());
        if (result != null && result.getStatus() == PreResult.SUCCESS) {
            return false;
        }
        if (sActiveUrls.containsKey(bean.getUrl())) {
            return false;
        }
        if (sPreQueue.contains(bean.getUrl())) {
            return false;
        }

        sPreQueue.addLast(bean);
        return true;
    }

    /**
     * Delivers the file for bean, in order of preference: a cached success whose file still
     * exists, then a download already running, then a new download started now. An invalid bean
     * fails with an OTHER_ERROR NetworkException, run directly if already on the main thread.
     */
    public static void getDownload(final Object host, final PreDownloadBean bean, final DownloadCallback callback) {
        if (!PreDownloadBean.isAvailable(bean)) {
            if (callback != null) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailed(new NetworkException(NetConst.OTHER_ERROR, "PreDownloadBean is invalid !"));
                    }
                };

                // 保证回调在UI线程中执行
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    runnable.run();
                } else {
                    sHandler.post(runnable);
                }
            }
            return;
        }

        final String url = bean.getUrl();
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                PreResult result = sResultMap.get(url);
                // 存在并且下载成功 直接返回文件
                if (result != null && result.isRealSuccess()) {
                    if (callback != null) {
                        callback.onSuccess(result.getFile());
                    }
                } else {
                    // Taking the URL out of the queue stops downloadLoop from fetching it again
                    // after this direct request.
                    sPreQueue.remove(url);

                    Subscription subscription = sActiveUrls.get(url);
                    if (subscription == null) {
                        // Starts outside the one-at-a-time loop, so this download can run
                        // alongside a pre-download.
                        downloadNow(bean, host, callback);
                    } else {
                        // Already running, whether started by the loop or by an earlier
                        // getDownload: wait for the same result instead of downloading twice.
                        addHolder(subscription, host, callback);
                    }
                }
            }
        });
    }

    /**
     * Holders for one download are notified in the order they were added here; the list is created
     * on first use.
     */
    private static void addHolder(Subscription subscription
            , Object host, DownloadCallback callback) {
        if (subscription == null) {
            return;
        }
        CallbackHolder holder = new CallbackHolder(host, callback);
        LinkedList<CallbackHolder> list = sActiveHolders.get(subscription);
        if (list != null) {
            list.addLast(holder);
        } else {
            list = new LinkedList<>();
            list.addLast(holder);
            sActiveHolders.put(subscription, list);
        }
    }

    /**
     * True while a loop-started download runs; at most one pre-download runs at a time.
     */
    private static volatile boolean isLooping = false;

    /**
     * Takes the head of the queue and downloads it with a callback that clears the flag and calls
     * this method again, so the queue drains one item at a time. An invalid bean is dropped and
     * the next one is tried at once. Does nothing while already looping or when the queue is
     * empty.
     */
    private static void downloadLoop() {
        if (!isLooping) {
            if (sPreQueue.size() > 0) {
                PreDownloadBean bean = sPreQueue.remove(0);
                if (PreDownloadBean.isAvailable(bean)) {
                    isLooping = true;

                    // Host is null, so release never matches this holder.
                    downloadNow(bean, null, new DownloadCallback() {
                        @Override
                        public void onFailed(Exception e) {
                            isLooping = false;
                            downloadLoop();
                        }

                        @Override
                        public void onSuccess(File file) {
                            isLooping = false;
                            downloadLoop();
                        }
                    });
                } else {
                    downloadLoop();
                }

            }
        }
    }

    /**
     * Marks the URL active with the Subscription returned by DownloadManager, then registers the
     * caller's holder. Progress is disabled, and both outcomes go to notifyResult, matched by URL.
     */
    private static void downloadNow(PreDownloadBean bean, Object host, DownloadCallback callback) {
        final String url = bean.getUrl();
        Subscription subscription = DownloadManager.normalDownload(bean.getUrl(), bean.getSaveName(), bean.getSaveDir(), null,
                new DownloadCallback() {
                    @Override
                    public void onFailed(Exception e) {
                        notifyResult(url, false, null, e);
                    }

                    @Override
                    public void onSuccess(File file) {
                        notifyResult(url, true, file, null);
                    }

                    @Override
                    public boolean isProgressEnable() {
                        return false;
                    }
                });

        sActiveUrls.put(url, subscription);
        addHolder(subscription, host, callback);
    }


    /**
     * Caches the outcome, removes the URL from the active set, then gives the result to each
     * holder in order and clears it. If the URL has no active entry or no holder list, only the
     * cache is updated.
     */
    private static void notifyResult(String url,
                                     boolean isSuccess,
                                     File file,
                                     Exception e) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        int status = isSuccess ? PreResult.SUCCESS : PreResult.FAIL;
        PreResult result = new PreResult(status, file);
        sResultMap.put(url, result);

        Subscription subscription = sActiveUrls.remove(url);
        if (subscription == null) {
            return;
        }

        LinkedList<CallbackHolder> list = sActiveHolders.remove(subscription);
        if (list == null) {
            return;
        }

        while (list.size() > 0) {
            CallbackHolder holder = list.remove(0);
            if (holder != null) {
                DownloadCallback callback = holder.getCallback();
                if (callback != null) {
                    // A callback fires on success only with a non-null file, and on failure only
                    // with a non-null exception.
                    if (isSuccess && file != null) {
                        callback.onSuccess(file);
                    } else if (e != null) {
                        callback.onFailed(e);
                    }
                }

                // Drops the holder's references once its result has been handled.
                holder.clear();
            }
        }
    }

    /**
     * True only between downloadNow and notifyResult; a URL that is queued but not yet started
     * returns false.
     */
    public static boolean isDownloading(String url) {
        if (TextUtils.isEmpty(url) || !sActiveUrls.containsKey(url)) {
            return false;
        }
        return true;
    }

    /**
     * Clears every holder whose host equals the given object, so its callback gets no result. The
     * download keeps running, and the cleared holders stay in their lists until notifyResult
     * removes them.
     */
    public static void release(Object host) {
        if (host == null) {
            return;
        }


        Collection<LinkedList<CallbackHolder>> valueCollection = sActiveHolders.values();
        if (valueCollection == null || valueCollection.size() == 0) {
            return;
        }

        for (LinkedList<CallbackHolder> valueList : valueCollection) {
            if (valueList != null) {
                for (CallbackHolder holder : valueList) {
                    if (holder != null && host.equals(holder.getHost())) {
                        holder.clear();
                    }
                }
            }
        }
    }

}
