/*
 * Lazily created singleton that keeps the application context and answers whether the active
 * network is connected, reading ConnectivityManager on each call.
 */
package com.torbenex.lib_common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络连接状态
 */
public class NetConnectivity {

    private Context mContext;

    private NetConnectivity() {
    }

    private static final class SingletonHolder {
        private static final NetConnectivity INSTANCE = new NetConnectivity();
    }

    /**
     * SingletonHolder is loaded only on the first call, so class initialisation builds the
     * instance once without locking.
     */
    public static NetConnectivity getConnectivityManager() {
        return SingletonHolder.INSTANCE;
    }

    public void init(Context context) {
        // Keeping the application context means an activity passed here is not held by the
        // singleton.
        mContext = context.getApplicationContext();
    }

    /**
     * Uses the context given to init; the state is read live on every call.
     */
    public boolean isConnected() {
        return isConnected(mContext);
    }

    public boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both count as disconnected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
