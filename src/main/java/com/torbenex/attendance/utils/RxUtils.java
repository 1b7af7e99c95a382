/*
 * Reusable Rx operators for compose(): thread switching for Observable and Single, click
 * throttling, and binding to a lifecycle.
 */
package com.torbenex.attendance.utils;

import com.trello.rxlifecycle2.LifecycleProvider;
import com.trello.rxlifecycle2.LifecycleTransformer;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RxUtils {

    /**
     * Work on the io scheduler, results on the main thread.
     */
    public static <T> ObservableTransformer<T, T> getSchedulerTransformer() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                // subscribeOn runs the upstream work, such as a request, on the io pool; observeOn
                // delivers onNext, onError and onComplete on the main thread, where views can be
                // changed.
                return upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    public static <T> SingleTransformer<T, T> getSingleSchedulerTransformer() {
        // The Single form, for calls that give one value or one error.
        return new SingleTransformer<T, T>() {
            @Override
            public SingleSource<T> apply(Single<T> upstream) {
                return upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    /**
     * Passes the first click and drops the rest for 500 ms.
     */
    public static <T> ObservableTransformer<T, T> getClickTransformer() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                // Opens a 500 ms window at each click it passes, so clicks at 0, 200 and 600 ms
                // pass the first and the third.
                return upstream.throttleFirst(500, TimeUnit.MILLISECONDS);
            }
        };
    }

    public static <T> LifecycleTransformer<T> bindToLifecycle(LifecycleProvider<?> provider) {
        // The stream ends at the lifecycle event opposite the one current at subscription, so a
        // subscription made in onStart is disposed in onStop.
        return provider.bindToLifecycle();
    }
}
