/*
 * Scheduled task whose execute asks UserManager to ping; it passes 28,800,000 ms, eight hours, to
 * its base task.
 */
package com.syvatro.mypermissions.managers.user;

import com.syvatro.mypermissions.managers.taskManager.MP4BaseTask;

public class ActivePingTask extends MP4BaseTask {

    // 8h
    public static final int PING_INTERVAL = 1000 * 60 * 60 * 8;

    public ActivePingTask() {
        super(PING_INTERVAL);
    }

    @Override
    protected void execute() {
        getManager(UserManager.class).ping();
    }
}
