/*
 * Runs api calls through ServerUtils.getCommonApi() against BackendServer, the way screens do: the
 * scheduler transformer, then an ApiRequestCallback whose result is stored in a one-slot array.
 * call polls that slot while idling the main looper, and assertFailed checks the LXThrowable's
 * code and message. The tests cover register and unregister, a header that switches the base url,
 * an HTTP error body, and a refused signature.
 */
package com.torbenex.attendance.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torbenex.attendance.TestServers;
import com.torbenex.attendance.model.EngConfig;
import com.torbenex.attendance.utils.AESUtils;
import com.torbenex.attendance.utils.RxUtils;
import com.torbenex.lib_common.base.BaseResponse;
import com.torbenex.lib_common.net.callback.LXThrowable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.Observable;

/**
 * The api through ServerUtils.getCommonApi(), its interceptors and ApiRequestCallback, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerUtilsTest {

    /**
     * Key used with AESUtils.decrypt to read back the encrypted fields of the registration answer.
     */
    private static final String KEY = "YOUR_APP_KEY_16B";

    /** Runs a request as the screens do (scheduler transformer, ApiRequestCallback): the data, "ok", or the LXThrowable. */
    private static <T> Object call(Observable<BaseResponse<T>> request) throws InterruptedException {
        TestServers.start();
        final Object[] result = new Object[1];
        // Results are posted to the main looper through the transformer, which is why call idles
        // it while waiting.
        request.compose(RxUtils.<BaseResponse<T>>getSchedulerTransformer()).subscribe(new ApiRequestCallback<T>() {
            @Override
            public void onSucceeded(T data) {
                // Null data becomes "ok", so a success without a body is not mistaken for no
                // result yet.
                result[0] = data == null ? "ok" : data;
            }

            @Override
            public void onFailed(LXThrowable ex) {
                result[0] = ex;
            }
        });
        // At most 400 rounds of 25 ms, about 10 s; on timeout null is returned and the callers'
        // assertions fail.
        for (int i = 0; i < 400 && result[0] == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    private static void assertFailed(Object result, String code, String message) {
        assertTrue(String.valueOf(result), result instanceof LXThrowable);
        // The code is compared as a string, for example "401" or "1001".
        assertEquals(code, ((LXThrowable) result).errorCode);
        assertEquals(message, ((LXThrowable) result).message);
    }

    private static ApiRequestBody engBody(String engId) {
        return ApiRequestBody.newBuilder().put("productId", "qr-face-gate").put("deviceSn", "NETTEST1").put("engId", engId).build();
    }

    @Test
    public void registerGivesADecryptableConfigAndUnregisterForgetsTheDevice() throws Exception {
        EngConfig config = (EngConfig) call(ServerUtils.getCommonApi().register(engBody("net-eng")));
        assertEquals("net-eng", config.engId);
        assertEquals(System.getProperty("attendance.mqtt.url", "tcp://127.0.0.1:18883"), AESUtils.decrypt(config.mqttHost, KEY));
        // The decrypted deviceId must be exactly 16 characters long.
        assertEquals(16, AESUtils.decrypt(config.deviceId, KEY).length());
        assertTrue(!AESUtils.decrypt(config.mqttUsername, KEY).isEmpty() && !AESUtils.decrypt(config.mqttPassword, KEY).isEmpty()
                && !AESUtils.decrypt(config.processKey, KEY).isEmpty());

        ApiRequestBody device = ApiRequestBody.newBuilder().put("deviceId", config.deviceId).build();
        // The encrypted deviceId from the answer is sent back unchanged; success with no data
        // shows up as "ok".
        assertEquals("ok", call(ServerUtils.getCommonApi().unRegister(device)));
        // a failed envelope (HTTP 200): the device is unknown now
        assertFailed(call(ServerUtils.getCommonApi().unRegister(device)), "1001", "设备未注册");
    }

    @Test
    public void theSystemHeaderReachesTheSystemUrlAndAnErrorBodyGivesStatusAndMsg() throws Exception {
        // the stand-in answers reportDevice only under attendance.system.url's path; on the api URL it is an
        // HTTP 404 whose error body {"status":404,"msg":..,"data":null} becomes the failure
        assertEquals("ok", call(ServerUtils.getCommonApi().reportDevice("system", engBody("net-eng"))));
        // With a null header the call goes to the api URL, where the 404 error body supplies code
        // and message.
        assertFailed(call(ServerUtils.getCommonApi().reportDevice(null, engBody("net-eng"))), "404", "not found: /simple/config/reportDevice");
    }

    @Test
    public void aWrongSignIsRefusedWithHttp401() throws Exception {
        // With a different secret the request signature no longer matches; the property is cleared
        // in finally so later tests sign normally.
        System.setProperty("attendance.stub.sign.secret", "another secret");
        try {
            assertFailed(call(ServerUtils.getCommonApi().register(engBody("net-eng"))), "401", "登录已失效，请重新登录");
        } finally {
            System.clearProperty("attendance.stub.sign.secret");
        }
    }
}
