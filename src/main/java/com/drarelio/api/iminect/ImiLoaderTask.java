package com.drarelio.api.iminect;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * Background task whose work is doTask(); its result code becomes the task's result.
 */
public abstract class ImiLoaderTask extends AsyncTask<Void, Void, Integer> {
    protected abstract int doTask() throws IOException;

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            return doTask();
        } catch (IOException e) {
            ImiLog.e("ImiLoaderTask failed: " + e.getMessage());
            return ImiErrorCode.IMI_FAILURE.toNative();
        }
    }
}
