/*
 * Receives the Throwable that ApiCallback.onError passes on after dismissing its dialog.
 */
package com.torbenex.lib_common.net.callback;

public interface ErrorListener {
    void handleError(Throwable throwable);
}
