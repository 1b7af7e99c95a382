/*
 * Callback run when the user cancels a progress dialog.
 */
package com.torbenex.lib_common.net.progress;

public interface ProgressCancelListener {
    void onCancelProgress();
}
