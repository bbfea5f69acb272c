/*
 * Runs as a sticky Android service that reports its created, started and destroyed states to every
 * ServiceLifecycleListener through the TaskSchedulerManager, and re-posts the background scan
 * notification on each start command. Binding in the same process returns a LocalBinder whose
 * getService hands back this instance. Gson, analytics, crash logs and manager lookups are all
 * forwarded unchanged to the MiniCyBuilder singleton, so the service keeps no state of its own
 * apart from the binder and the log tag.
 */
package com.syvatro.core.ui;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.google.gson.Gson;
import com.syvatro.core.consts.ServiceLifecycleState;
import com.syvatro.core.interfaces.BL_ManagerDelegator;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.interfaces.ServiceLifecycleListener;
import com.syvatro.core.managers.TaskSchedulerManager;
import com.syvatro.core.utils.Log;
import com.syvatro.mypermissions.v4.managers.notifications.HandlerV4_BackgroundScanNotification;
import com.syvatro.mypermissions.v4.managers.notifications.V4_NotificationManager;

public final class ApplicationService extends Service implements BL_ManagerDelegator {
    /**
     * One binder per service instance; every onBind call returns this same object.
     */
    private final IBinder binder = new LocalBinder();
    private String TAG = "Service";

    public class LocalBinder extends Binder {
        public ApplicationService getService() {
            return ApplicationService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service created");
        dispatchLifeCycleState(ServiceLifecycleState.ServiceCreated);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent);
        dispatchLifeCycleState(ServiceLifecycleState.ServiceStarted);
        // Posted on every start command, including repeated startService calls, so the
        // notification handler receives one postNotification per start id.
        getManager(V4_NotificationManager.class).getNotificationHandler(HandlerV4_BackgroundScanNotification.class).postNotification(this);
        // START_STICKY asks the system to recreate the service after it is killed; such a restart
        // may deliver a null intent, which here only reaches the log line above.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Listeners are told about destruction before super.onDestroy runs.
        dispatchLifeCycleState(ServiceLifecycleState.ServiceDestroyed);
        super.onDestroy();
        Log.i(TAG, "Service destroyed");
    }

    private void dispatchLifeCycleState(final ServiceLifecycleState state) {
        // The state is captured, and for each listener the scheduler dispatches to, the state's
        // own process method decides what to do with that listener.
        getManager(TaskSchedulerManager.class).dispatchEvent(ServiceLifecycleListener.class, new Processor<ServiceLifecycleListener>() {
            @Override
            public void process(ServiceLifecycleListener serviceLifecycleListener) {
                state.process(serviceLifecycleListener);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public Gson getGson() {
        return MiniCyBuilder.getInstance().getGson();
    }

    @Override
    public void sendView(String s) {
        MiniCyBuilder.getInstance().sendView(s);
    }

    @Override
    public void sendView(String s, Object... objects) {
        MiniCyBuilder.getInstance().sendView(s, objects);
    }

    @Override
    public void sendEvent(String category, String action, String value, long count) {
        MiniCyBuilder.getInstance().sendEvent(category, action, value, count);
    }

    @Override
    public void sendException(String message, Throwable throwable, boolean fatal) {
        MiniCyBuilder.getInstance().sendException(message, throwable, fatal);
    }

    @Override
    public <Type extends BaseManager> Type getManager(Class<Type> clazz) {
        return MiniCyBuilder.getInstance().getManager(clazz);
    }

    @Override
    public void sendCrashlyticsLog(String s) {
        MiniCyBuilder.getInstance().sendCrashlyticsLog(s);
    }

    @Override
    public void sendCrashlyticsLog(String format, Object... args) {
        MiniCyBuilder.getInstance().sendCrashlyticsLog(format, args);
    }
}
