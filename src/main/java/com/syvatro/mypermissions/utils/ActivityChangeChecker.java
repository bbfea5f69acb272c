/*
 * Polls the activity manager on its own thread about every 100 ms for the top activity of the
 * newest task, and reports each change of package or class to a listener. The first activity seen
 * is always reported. After that, only a component that differs from the last reported one fires
 * the callback, which runs on this polling thread. Polling continues until cancel() is called, and
 * any exception in a pass, including interruption of the sleep, is swallowed so the loop keeps
 * running.
 */
package com.syvatro.mypermissions.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public class ActivityChangeChecker extends Thread {

    private ActivityManager activityManager;
    private ComponentName lastRunComponent;
    private OnActivityChangedListener onActivityChangedListener;
    /**
     * Read at the top of each loop pass and set only by cancel().
     */
    private boolean cancelled;

    public ActivityChangeChecker(Context context, OnActivityChangedListener onActivityChangedListener) {
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.onActivityChangedListener = onActivityChangedListener;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        while (!cancelled) {
            try {
                List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
                if (runningTasks != null && runningTasks.isEmpty() == false) {
                    // First item is the top activity
                    ActivityManager.RunningTaskInfo runningTaskInfo = runningTasks.get(0);
                    if (lastRunComponent == null) {
                        updateLastRunComponent(runningTaskInfo.topActivity);
                    } else {
                        // Package and class are compared separately, so a change in either one
                        // counts as a new activity.
                        if (!lastRunComponent.getPackageName().equals(runningTaskInfo.topActivity.getPackageName()) ||
                                !lastRunComponent.getClassName().equals(runningTaskInfo.topActivity.getClassName())) {
                            updateLastRunComponent(runningTaskInfo.topActivity);
                        }
                    }
                }
                Thread.sleep(100);
            } catch (Exception e) { }
        }
    }

    private void updateLastRunComponent(ComponentName lastRunComponent) {
        this.lastRunComponent = lastRunComponent;
        if (onActivityChangedListener != null) {
            onActivityChangedListener.onActivityChanged(this.lastRunComponent.getPackageName(),
                    this.lastRunComponent.getClassName());
        }
    }

    public interface OnActivityChangedListener {
        void onActivityChanged(String packageName, String className);
    }
}
