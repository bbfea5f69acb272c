/*
 * Receives the alarm broadcasts that TaskSchedulerManager schedules and hands each intent back to
 * that manager, which rebuilds and runs the named task. Any exception the manager throws is
 * printed and dropped.
 */
package com.syvatro.core.managers;

import android.content.Context;
import android.content.Intent;

import com.syvatro.core.ui.BaseApplicationHelper;
import com.syvatro.core.ui.BaseReceiver;

public final class TasksReceiver extends BaseReceiver
{
    // on receive action
    @Override
    public void onReceive(Context context, Intent intent)
    {
        TaskSchedulerManager taskSchedulerManager = BaseApplicationHelper.getInstance().getManager(TaskSchedulerManager.class);

        try
        {
            // avoid crashing the receiver on task errors
            taskSchedulerManager.executeTask(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
