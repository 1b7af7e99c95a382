/*
 * Pairs a caller object with the callback it registered, so one caller's callback can be dropped
 * without removing its holder from a list.
 */
package com.torbenex.attendance.data.download.pre;

import com.torbenex.attendance.data.download.DownloadCallback;

public class CallbackHolder {
    private Object              host;
    private DownloadCallback callback;

    public CallbackHolder(Object host, DownloadCallback callback) {
        this.host = host;
        this.callback = callback;
    }

    public Object getHost() {
        return host;
    }

    public void setHost(Object host) {
        this.host = host;
    }

    public DownloadCallback getCallback() {
        return callback;
    }

    public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    /**
     * Nulls both fields; a cleared holder stays in its list but no longer receives a result.
     */
    public void clear() {
        host = null;
        callback = null;
    }
}
