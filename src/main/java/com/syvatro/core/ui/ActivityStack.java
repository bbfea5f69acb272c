package com.syvatro.core.ui;

import android.os.Handler;

import java.util.ArrayList;

/**
 * Holds the {@link BaseActivity} currently in the foreground and the actions waiting for one.
 * Actions are queued while no activity is resumed, and run in order on the UI handler against the
 * foreground activity once there is one.
 */
public final class ActivityStack {

    private final Handler uiHandler;
    private final ArrayList<ActivityStackAction> actions = new ArrayList<>();
    private BaseActivity activity;

    private final Runnable executeActions = new Runnable() {
        @Override
        public void run() {
            while (true) {
                final BaseActivity current;
                final ActivityStackAction action;
                synchronized (ActivityStack.this) {
                    // Rechecked on every action, as an action may pause the activity.
                    current = activity;
                    if (current == null || actions.isEmpty()) {
                        return;
                    }
                    action = actions.remove(0);
                }
                action.execute(current);
            }
        }
    };

    public ActivityStack(Handler uiHandler) {
        this.uiHandler = uiHandler;
    }

    public final synchronized void addItem(ActivityStackAction action) {
        actions.add(action);
        postActions();
    }

    /**
     * The resumed activity, or null when it is paused.
     */
    public final synchronized void setScreen(BaseActivity activity) {
        this.activity = activity;
        postActions();
    }

    public final synchronized BaseActivity getActivity() {
        return activity;
    }

    private void postActions() {
        if (activity != null && !actions.isEmpty()) {
            uiHandler.post(executeActions);
        }
    }
}
