/*
 * Routes notification interactions back to per-type handlers and posts notifications through the
 * system service. Handlers are inner instances registered by their runtime class. Each handler
 * builds PendingIntents that target the receiver type given to the constructor and carry the
 * handler's class, the notification id, an action string and a data bundle. When such a broadcast
 * arrives, the receiver passes the intent to processNotification, which reads those extras back,
 * looks up the handler by class and calls its processItemNotification. init must run before any
 * handler posts or cancels, because it fetches the system service they all share.
 */
package com.syvatro.core.managers.notifications;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.syvatro.core.R;
import com.syvatro.core.consts.GenericMap;
import com.syvatro.core.consts.IntentKeys;
import com.syvatro.core.interfaces.BL_ManagerDelegator;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.core.utils.AndroidLogger;
import com.syvatro.core.utils.Log;
import com.syvatro.core.utils.Tools;

public abstract class NotificationManager extends BaseManager implements IntentKeys {

    /**
     * Null until init runs; every handler shares it for posting, cancelling and creating channels.
     */
    protected android.app.NotificationManager systemNotificationManager;

    /**
     * Taken from the runtime class, so each concrete subclass logs under its own simple name.
     */
    protected String TAG = this.getClass().getSimpleName();

    private GenericMap<NotificationHandler> notificationHandlers = new GenericMap<>();
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs the manager.
     */
    private Handler backgroundHandler = new Handler();
    /**
     * Broadcast target class written into every PendingIntent the handlers build, so it is the
     * component that later receives them.
     */
    private final Class<? extends NotificationReceiver> receiverType;

    public NotificationManager(Class<? extends NotificationReceiver> receiverType) {
        this.receiverType = receiverType;
    }

    @Override
    protected void init() {
        systemNotificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public Handler getBackgroundHandler() {
        return backgroundHandler;
    }

    /**
     * Keyed by the handler's runtime class, which is the same value handlers write as the
     * handler-type extra, so processNotification can find it again.
     */
    public final <Type extends NotificationHandler> void addNotificationProcessor(Type notificationProcessor) {
        notificationHandlers.put(notificationProcessor.getClass(), notificationProcessor);
    }

    /**
     * Lookup needs the exact concrete class, because a superclass of a registered handler is a
     * different key. The unchecked cast relies on each handler being stored under its own class by
     * addNotificationProcessor.
     */
    public <Type extends NotificationHandler> Type getNotificationHandler(Class<Type> handlerType) {
        return (Type) notificationHandlers.get(handlerType);
    }

    /**
     * Extra keys must match the literals written in createDeleteIntent and
     * createBasePendingIntent. A missing id reads as -1, the value checked just below.
     */
    final void processNotification(Intent intent) {
        Bundle dataBundle = intent.getBundleExtra("KEY_DialogDataBundle");
        String notificationAction = intent.getStringExtra("Key_NotificationAction");
        int notificationId = intent.getIntExtra("Key_NotificationId", -1);
        // Payload logging is wrapped so that a failure while formatting the extras does not stop
        // the notification from being dispatched.
        try {
            sendCrashlyticsLog("notification payload:%s", intent.getExtras());
        } catch (Exception e) {
            sendCrashlyticsLog("failed to get notification payload");
        }

        Tools.MUST_NEVER_HAPPEN(notificationId, -1, "notification id missing");
        // Any exception from the lookup, the cast or the handler itself is logged here and not
        // rethrown, so the broadcast still completes.
        try {
            Class<? extends NotificationHandler> handlerType = (Class<? extends NotificationHandler>) intent.getSerializableExtra("Key_HandlerType");


            logInfo("Received notification event of type: " + handlerType);
            NotificationHandler itemHandler = getNotificationHandler(handlerType);
            itemHandler.processItemNotification(notificationId, notificationAction, dataBundle);
        } catch (Exception e) {
            logError("Error processing notification event", e);
        }
    }

    /**
     * Static nested, so it has no enclosing manager of its own; the qualified manager.super() call
     * binds the inner NotificationHandler to the manager passed in, which lets subclasses be
     * declared outside the manager.
     */
    public abstract static class BaseNotificationHandler extends NotificationHandler {
        protected BaseNotificationHandler(NotificationManager manager) {
            manager.super();
        }
    }

    /**
     * Inner class, so each instance belongs to one manager. It reads that manager's receiverType
     * and system service, and forwards logging, analytics and background posting to it.
     */
    public abstract class NotificationHandler extends AndroidLogger implements BL_ManagerDelegator, IntentKeys {
        final protected String TAG = getClass().getSimpleName();

        /**
         * Uses the notification id as the request code with FLAG_CANCEL_CURRENT, so an earlier
         * PendingIntent for the same id and an equal intent is cancelled and replaced, and the new
         * extras take effect.
         */
        protected final PendingIntent createDeleteIntent(int notificationId, Bundle dataBundle, String notificationAction) {
            final Application app = getApplication();
            Intent intent = new Intent(app, receiverType);
            intent.putExtra("Key_NotificationId", notificationId);
            intent.putExtra("KEY_DialogDataBundle", dataBundle);
            intent.putExtra("Key_HandlerType", getClass());
            intent.putExtra("Key_NotificationAction", notificationAction);
            return PendingIntent.getBroadcast(app, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        /**
         * Flags 0 means that if a PendingIntent with the same request code and an equal intent
         * already exists, that one is returned with its old extras, because intent equality
         * ignores extras. For example, two calls with request code 5 and different bundles both
         * deliver the first bundle, so callers must vary requestCode to keep them apart.
         */
        public final PendingIntent createBasePendingIntent(int notificationId, Bundle dataBundle, String notificationAction, int requestCode) {
            final Application app = getApplication();
            Intent intent = new Intent(app, receiverType);
            intent.putExtra("Key_NotificationAction", notificationAction);
            intent.putExtra("Key_HandlerType", getClass());
            intent.putExtra("KEY_DialogDataBundle", dataBundle);
            intent.putExtra("Key_NotificationId", notificationId);
            return PendingIntent.getBroadcast(app, requestCode, intent, 0);
        }

        protected final boolean isDebug() {
            return NotificationManager.this.isDebug();
        }

        @Override
        public Gson getGson() {
            return NotificationManager.this.getGson();
        }

        protected abstract void processItemNotification(int notificationId, String notificationAction, Bundle dataBundle);

        protected android.app.NotificationManager getSystemNotificationManager() {
            return systemNotificationManager;
        }

        protected final void postNotification(int notificationId, NotificationCompat.Builder builder) {
            this.postNotification(notificationId, builder, null, null);
        }

        protected final void postNotification(int notificationId, NotificationCompat.Builder builder, String channelId) {
            this.postNotification(notificationId, builder, null, channelId);
        }

        protected final void postNotification(int notificationId, NotificationCompat.Builder builder, Service service) {
            this.postNotification(notificationId, builder, service, null);
        }

        /**
         * Order matters: priority and channel must be on the builder before build snapshots it,
         * and flags are added to the built Notification afterwards. A null channelId falls back to
         * the default channel.
         */
        protected final void postNotification(int notificationId, NotificationCompat.Builder builder, Service service, String channelId) {
            setDefaultPriority(builder);
            if (channelId == null) {
                createDefaultNotificationChannelIfNeeded(builder);
            } else {
                builder.setChannelId(channelId);
            }

            Notification notification = getNotification(builder);
            setDefaultFlags(notification);

            // With a service, the notification is posted through startForeground, which ties it to
            // that service; otherwise it is posted directly under the same id.
            if (service != null) {
                service.startForeground(notificationId, notification);
            } else {
                systemNotificationManager.notify(notificationId, notification);
            }
        }

        /**
         * On Oreo and later, a fixed channel id is created on every call, and creating a channel
         * whose id already exists does not add a second one. Below Oreo there are no channels, so
         * the builder is left unchanged.
         */
        protected void createDefaultNotificationChannelIfNeeded(NotificationCompat.Builder builder) {
            logInfo("createDefaultNotificationChannelIfNeeded()");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                logInfo("createDefaultNotificationChannelIfNeeded: SDK >= Oreo");
                String name = getString(R.string.V4_MyPermissions_Notification_Channel_Name);
                String description = getString(R.string.V4_MyPermissions_Notification_Channel_Description);
                // On Oreo and later, this low channel importance, not the builder's priority,
                // governs how the notification is shown.
                int importance = android.app.NotificationManager.IMPORTANCE_LOW;
                NotificationChannel channel = new NotificationChannel("MyPermissions", name, importance);
                channel.setDescription(description);
                channel.enableLights(false);
                channel.enableVibration(false);
                systemNotificationManager.createNotificationChannel(channel);
                builder.setChannelId(channel.getId());
            } else {
                logInfo("createDefaultNotificationChannelIfNeeded: SDK < Oreo");
            }

        }

        @SuppressWarnings("deprecation")
        protected final Notification getNotification(NotificationCompat.Builder builder) {
            final Notification notif;
            // build() is used from API 16 on; older levels fall back to the deprecated
            // getNotification.
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                notif = builder.build();
            } else {
                notif = builder.getNotification();
            }
            return notif;
        }

        /**
         * Cancels by id with no tag, which matches notifications posted by postNotification, since
         * those also carry no tag.
         */
        public final void cancelNotification(int notificationId) {
            Log.d(TAG, "cancelling notification:" + notificationId);
            systemNotificationManager.cancel(notificationId);
        }

        public final void closeNotificationPanel() {
            Intent closeNotificationPanel = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            getApplication().sendBroadcast(closeNotificationPanel);
        }

        /**
         * ORs a fixed mask into the existing flags, so flags already set by the builder are kept.
         */
        protected void setDefaultFlags(Notification notify) {
            {
                int flags = 0x40000011;
                notify.flags |= flags;
            }
        }

        /**
         * Below API 16 the priority stays at whatever the builder already holds.
         */
        protected void setDefaultPriority(final NotificationCompat.Builder builder) {
            if (Build.VERSION.SDK_INT >= 16) {
                builder.setPriority(Notification.PRIORITY_MAX);
            }
        }

        /**
         * The delegates from here on forward to the enclosing manager, so handlers share its
         * application, resources, analytics and background queue.
         */
        @Override
        public <Type extends BaseManager> Type getManager(Class<Type> t) {
            return NotificationManager.this.getManager(t);
        }

        protected final void toastDebug(String data) {
            NotificationManager.this.toastDebug(data);
        }

        @Override
        public void sendEvent(String category, String action, String label, long value) {
            NotificationManager.this.sendEvent(category, action, label, value);
        }

        @Override
        public void sendException(String description, Throwable e, boolean fatal) {
            NotificationManager.this.sendException(description, e, fatal);
        }

        @Override
        public void sendView(String item) {
            NotificationManager.this.sendView(item);
        }

        @Override
        public void sendView(String s, final Object... arguments) {
            NotificationManager.this.sendView(s, arguments);
        }

        public Application getApplication() {
            return NotificationManager.this.getApplication();
        }

        public Resources getResources() {
            return getApplication().getResources();
        }

        public String getString(int resId) {
            return getResources().getString(resId);
        }

        public String getString(int resId, Object... formatArgs) {
            return getResources().getString(resId, formatArgs);
        }

        public final void postOnBackground(Runnable r) {
            NotificationManager.this.postOnBackground(r);
        }

        public final void postOnBackground(Runnable r, int delay) {
            NotificationManager.this.postOnBackground(r, delay);
        }

        public final void removeFromOnBackground(Runnable r) {
            NotificationManager.this.removeFromOnBackground(r);
        }

        @Override
        public void sendCrashlyticsLog(String log) {
            NotificationManager.this.sendCrashlyticsLog(log);
        }

        @Override
        public void sendCrashlyticsLog(String log, Object... arguments) {
            NotificationManager.this.sendCrashlyticsLog(log, arguments);
        }
    }
}
