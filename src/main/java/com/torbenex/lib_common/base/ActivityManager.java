/*
 * A process-wide singleton holding the list of open activities, a foreground flag and the current
 * activity. The holder class creates the instance lazily and thread-safely on the first
 * getInstance call.
 */
package com.torbenex.lib_common.base;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 管理打开的Activity，并记录应用是否在前台及当前Activity
 */
public class ActivityManager {

    /**
     * Holds strong references, so each activity must be removed again when it is destroyed.
     */
    private final List<Activity> mActivities = new ArrayList<>();
    private boolean isForeGround;
    /**
     * Weak, so keeping it here does not keep the activity alive.
     */
    private WeakReference<Activity> mCurActivity;

    private ActivityManager() {
    }

    private static final class SingletonHolder {
        private static final ActivityManager INSTANCE = new ActivityManager();
    }

    public static ActivityManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public synchronized void addManagedActivity(Activity activity) {
        mActivities.add(activity);
    }

    public synchronized void removeManagedActivity(Activity activity) {
        mActivities.remove(activity);
    }

    public void setIsForeGround(boolean isForeGround) {
        this.isForeGround = isForeGround;
    }

    public void setCurActivity(Activity activity) {
        mCurActivity = new WeakReference<>(activity);
    }
}
