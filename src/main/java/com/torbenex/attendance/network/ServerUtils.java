/*
 * Builds the Retrofit and OkHttp stack for the app. getCommonApi lazily creates one BaseApi
 * through createService, using double-checked locking on the volatile field. That client chains
 * HeaderInterceptor, UrlInterceptor and logging, uses TLS with the platform's default X509 trust
 * manager, and shares one disk cache under the app cache directory. getRetrofit builds a fresh
 * Retrofit on each call with the same settings but without UrlInterceptor. Both builders store the
 * trust manager array in the shared static before passing its first element.
 */
package com.torbenex.attendance.network;

import com.torbenex.attendance.BuildConfig;
import com.torbenex.lib_common.net.FastJsonConverterFactory;
import com.torbenex.lib_common.net.NetConnectivity;
import com.torbenex.lib_common.utils.ConstantUtils;
import com.torbenex.lib_common.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class ServerUtils {

    private volatile static BaseApi mBaseApi;
    /**
     * A JVM system property overrides the build's base URL; UrlInterceptor matches this same
     * string when rewriting URLs.
     */
    static final String BASE_URL = System.getProperty("attendance.api.url", BuildConfig.BASE_URL);
    private static final int CONNECT_TIMEOUT = 60;
    private static final int READ_TIMEOUT = 60;
    private static final int WRITE_TIMEOUT = 60;
    /**
     * Computed during class initialization, so the app context from ConstantUtils must be
     * available before this class is first used.
     */
    private static final String PATH_DATA = ConstantUtils.getAppContext().getCacheDir().getAbsolutePath() + "/data";
    private static final String PATH_CACHE = PATH_DATA + "/Cache";
    private static File cacheFile = new File(PATH_CACHE);
    /**
     * 1024 * 1024 * 50 = 52,428,800 bytes shared by every client built here.
     */
    private static Cache cache = new Cache(cacheFile, 1024 * 1024 * 50);
    private static X509TrustManager[] trustManagers = null;

    //两个拦截器
    private static Interceptor cacheInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Response response = chain.proceed(chain.request());
            // max-stale指示客户机可以接收超出超时期间的响应消息。如果指定max-stale消息的值，那么客户机可接收超出超时期指定值之内的响应消息。
            String cacheControl = response.header("Cache-Control");
            if (cacheControl == null || cacheControl.contains("no-store") || cacheControl.contains("no-cache") || cacheControl
                    .contains("must-revalidate") || cacheControl.contains("max-stale=0")) {
                int maxAge = 1;
                return response.newBuilder().removeHeader("Pragma").header("Cache-Control", "public, max-age=" + maxAge).build();
            } else {
                return response;
            }
        }
    };
    private static Interceptor offlineInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            // When offline, the request may be answered only from cache, accepting entries up to
            // 604800 seconds stale; when online it goes out unchanged.
            if (!NetConnectivity.getConnectivityManager().isConnected()) {
                return chain.proceed(chain.request().newBuilder().removeHeader("Pragma").header("Cache-Control",
                        "only-if-cached, max-stale=" + 604800).build()); //缓存七天
            }
            return chain.proceed(chain.request());
        }
    };

    /**
     * Creation errors are logged and swallowed, so this returns null after a failed build and
     * tries again on the next call.
     */
    public static BaseApi getCommonApi() {
        try {
            if (mBaseApi == null) {
                synchronized (ServerUtils.class) {
                    if (mBaseApi == null) {
                        mBaseApi = createService(BaseApi.class, BASE_URL);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e(e.getMessage(), e.fillInStackTrace());
        }
        return mBaseApi;
    }

    /**
     * Builds a new client and Retrofit on every call, so callers should keep the result rather
     * than call this per request.
     */
    public static Retrofit getRetrofit() {
        return new Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(new OkHttpClient.Builder()
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .addInterceptor(new HeaderInterceptor())
                .addInterceptor(getLogInterceptor())
                .sslSocketFactory(getSSLSocketFactory(trustManagers = getTrustManager()), trustManagers[0])
                .cache(cache)
                .build())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(FastJsonConverterFactory.create())
            .build();
    }

    /**
     * Interceptors run in the order added: signing headers first, then the host rewrite, then
     * logging, so the log shows the final URL and headers.
     */
    private static <S> S createService(Class<S> serviceClass, String baseUrl) throws Exception {
        Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(new OkHttpClient.Builder()
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .addInterceptor(new HeaderInterceptor())
                .addInterceptor(new UrlInterceptor())
                .addInterceptor(getLogInterceptor())
                .sslSocketFactory(getSSLSocketFactory(trustManagers = getTrustManager()), trustManagers[0])
                .cache(cache)
                .build())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(FastJsonConverterFactory.create())
            .build();
        return retrofit.create(serviceClass);
    }

    private static HttpLoggingInterceptor getLogInterceptor() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // Full bodies are logged only in debug builds; otherwise nothing is logged.
        if (ConstantUtils.isAppDebug()) {
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY); // log打印级别，决定了log显示的详细程度
        } else {
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE); // log打印级别，决定了log显示的详细程度
        }
        return httpLoggingInterceptor;
    }

    /**
     * 创建SSLSocketFactory
     */
    private static javax.net.ssl.SSLSocketFactory getSSLSocketFactory(TrustManager[] trustManagers) {
        javax.net.ssl.SSLSocketFactory ssfFactory = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key managers and random source select the platform defaults; if setup throws,
            // null is returned.
            sc.init(null, trustManagers, null);
            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ssfFactory;
    }

    /**
     * Returns the first X509TrustManager from the default factory, initialized with the platform
     * key store, in a one-element array; returns null if there is none or setup throws.
     */
    private static X509TrustManager[] getTrustManager() {
        // Use the platform's default trust manager that validates certificate chains
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return new X509TrustManager[]{(X509TrustManager) manager};
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
