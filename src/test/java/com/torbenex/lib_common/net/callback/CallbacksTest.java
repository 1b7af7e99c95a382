/*
 * Sends BaseResponse envelopes parsed by the fastjson converter and a timeout error through an
 * ApiCallback subclass. It sends an item and then an error through a CommonCallback. Each callback
 * is recorded in calls. The main looper is idled before the checks, and no dialog may be left
 * showing once the streams end.
 */
package com.torbenex.lib_common.net.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.TypeReference;
import com.torbenex.lib_common.base.BaseResponse;
import com.torbenex.lib_common.net.FastJsonConverterFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.annotation.Annotation;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.Observable;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;

/**
 * Server envelopes parsed by the fastjson converter go to onSucceed or onFailed; transport errors
 * go to the error handler, which toasts them; CommonCallback hands on items and errors.
 */
@RunWith(RobolectricTestRunner.class)
public class CallbacksTest {

    /**
     * Shared by both callback kinds and cleared between the two parts.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void resultsAndErrorsAreMapped() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Status 200 goes to onSucceed with data; 500 goes to onFailed with the status as error
        // code and msg as the message.
        Observable.just(parse("{\"status\":200,\"msg\":\"ok\",\"data\":\"E01\"}"),
                parse("{\"status\":500,\"msg\":\"工程不存在\"}"))
                .subscribe(new TestApiCallback(activity));
        // The timeout reaches neither recording method; the error handler turns it into the toast
        // checked below.
        Observable.<BaseResponse<String>>error(new SocketTimeoutException())
                .subscribe(new TestApiCallback(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("succeed E01", "failed 500 工程不存在"), calls);
        assertEquals("网络连接超时", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        calls.clear();
        // concat delivers a, then the error, so both accept overloads run in that order.
        Observable.concat(Observable.just("a"), Observable.<String>error(new IllegalStateException("x")))
                .subscribe(new CommonCallback<String>(activity, false, false) {
                    @Override
                    public void accept(String s) {
                        calls.add("item " + s);
                    }

                    @Override
                    public void accept(Throwable throwable) {
                        calls.add("error " + throwable.getMessage());
                    }
                });
        assertEquals(Arrays.asList("item a", "error x"), calls);
    }

    private static BaseResponse<String> parse(String json) throws Exception {
        // A Retrofit built only to get the converter the factory makes for BaseResponse<String>;
        // the base URL is never called.
        Retrofit retrofit = new Retrofit.Builder().baseUrl("http://127.0.0.1/")
                .addConverterFactory(FastJsonConverterFactory.create()).build();
        // The TypeReference subclass keeps the generic argument, so data is parsed as a String.
        return retrofit.<BaseResponse<String>>responseBodyConverter(
                new TypeReference<BaseResponse<String>>() { }.getType(), new Annotation[0])
                .convert(ResponseBody.create(MediaType.get("application/json"), json));
    }

    private class TestApiCallback extends ApiCallback<String> {
        TestApiCallback(Activity activity) {
            // Uses the shared error handler, the source of the timeout toast.
            super(activity, RxErrorHandler.getInstance());
        }

        @Override
        public void onSucceed(String responseData) {
            calls.add("succeed " + responseData);
        }

        @Override
        public void onFailed(LXThrowable e) {
            calls.add("failed " + e.getErrorCode() + " " + e.getMessage());
        }
    }
}
