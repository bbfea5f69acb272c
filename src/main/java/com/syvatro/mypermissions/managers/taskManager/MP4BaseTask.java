/*
 * Base for this app's scheduled tasks. It passes the period to the scheduler's task, and by
 * default every run is allowed to proceed.
 */
package com.syvatro.mypermissions.managers.taskManager;

import com.syvatro.core.managers.TaskSchedulerManager;

public abstract class MP4BaseTask extends TaskSchedulerManager.BaseTask {

    public MP4BaseTask(int taskPeriod) {
        super(taskPeriod);
    }

    @Override
    public boolean shouldAllowTaskToRun(){
        return true;
    }
}
