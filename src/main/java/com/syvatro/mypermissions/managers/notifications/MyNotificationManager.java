/*
 * Registers per-type notification processors and gives them shared access to the system
 * NotificationManager, analytics and other managers. A processor is added with
 * addNotificationProcessor, which injects the application and this manager; only after that can it
 * build PendingIntents or post. Posting asks the processor for a Notification suited to the
 * platform level, notifies it under the processor's item id and records the item as pending. Each
 * PendingIntent broadcasts to NotificationReceiver carrying the action, processor class and item
 * id, which processNotification decodes before calling the subclass handler.
 */
package com.syvatro.mypermissions.managers.notifications;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.HandlerThread;

import com.syvatro.core.BaseManager;
import com.syvatro.core.consts.GenericMap;
import com.syvatro.mypermissions.interfaces.BL_ManagerDelegator;
import com.syvatro.mypermissions.utils.AndroidLogger;

import java.util.Arrays;
import java.util.Vector;

public final class MyNotificationManager extends BaseManager {

    /**
     * Processors keyed by their runtime class: written in addNotificationProcessor and read in
     * getNotificationProcessor.
     */
    private GenericMap<NotificationTypeProcessor> notificationEventProcessor = new GenericMap<NotificationTypeProcessor>();
    private NotificationManager notificationManager;

    @Override
    protected void init() {
        new HandlerThread("Notification Handler").start();
        // This must run before any processor posts or cancels, since processors reach the system
        // service through this field.
        notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public final <Type extends NotificationTypeProcessor<?>> void addNotificationProcessor(Type notificationProcessor) {
        IntentFilter filter = new IntentFilter();
        for (String action : ((NotificationTypeProcessor<?>) notificationProcessor).actions)
            filter.addAction(action);
        // Injected here rather than in the constructor, so a processor used before registration
        // has a null application and manager.
        notificationProcessor.application = application;
        notificationProcessor.appNotificationManager = this;
        notificationEventProcessor.put(notificationProcessor.getClass(), notificationProcessor);
    }

    public final <Type extends NotificationTypeProcessor<?>> Type getNotificationProcessor(Class<Type> processorType) {
        return (Type) notificationEventProcessor.get(processorType);
    }

    public abstract static class NotificationTypeProcessor<DataType> extends AndroidLogger implements BL_ManagerDelegator {

        protected static final String AppAlertNotificationAction_CLICKED = "AppAlertNotificationAction - Clicked";
        protected static final String AppAlertNotificationAction_SWIPED = "AppAlertNotificationAction - Swiped";
        protected static final String ExtraKey_NotificationAction = "ExtraKey_NotificationAction";
        protected static final String ExtraKey_ItemId = "ExtraKey_ItemId";
        protected static final String ExtraKey_ProcessorType = "ExtraKey_ProcessorType";
        /**
         * Actions this processor accepts, as given to its constructor. createBasePendingIntent
         * rejects any other action.
         */
        private String[] actions;
        protected MyNotificationManager appNotificationManager;
        /**
         * Items whose notification is shown. postNotification adds an item only if no equal item
         * is already present, and disposeNotification removes it.
         */
        private Vector<DataType> pendingNotifications = new Vector<DataType>();
        protected Application application;

        protected abstract Notification createBasicNotification(DataType instance);

        protected abstract int getItemId(DataType instance);

        /**
         * The inverse of getItemId, used when a broadcast comes back. It may return null when the
         * processor keeps no items.
         */
        protected abstract DataType getItemById(int postId);

        protected abstract void processItemNotification(DataType item, String action, Intent intent) throws Exception;

        /**
         * Truncates the string's hash to 16 bits and negates a negative result; for example, a
         * hash whose low 16 bits are 0xFFFF gives -1 and then 1. The same name always yields the
         * same id, but different names can collide.
         */
        protected static short getNotificationId(String string) {
            short ret = (short) string.hashCode();
            if (ret < 0)
                ret *= -1;
            return ret;
        }

        public NotificationTypeProcessor(String... actions) {
            this.actions = actions;
        }

        /**
         * The check requires that every action used here was declared to the constructor.
         */
        protected final PendingIntent createBasePendingIntent(DataType instance, String action) {
            if (!Arrays.asList(actions).contains(action)) {
                throw new IllegalArgumentException("The action '"
                        + action
                        + "' must be supplied in the constructor as wll in order to receive the intent in the notification broadcast receiver!");
            }
            Intent baseIntent = new Intent(application, NotificationReceiver.class);
            baseIntent.putExtra(ExtraKey_NotificationAction, action);
            // The class lets the receiver pick the processor, and the item id is what
            // processNotification passes to getItemById.
            baseIntent.putExtra(ExtraKey_ProcessorType, this.getClass());
            baseIntent.putExtra(ExtraKey_ItemId, getItemId(instance));
            addIntentSpecificData(instance, baseIntent);
            // A random request code keeps each PendingIntent distinct. With a fixed code and flags
            // 0, Android would reuse an earlier matching PendingIntent, because extras don't count
            // in matching, and would deliver its old extras.
            return PendingIntent.getBroadcast(application, getNextRandomPositiveShort(), baseIntent, 0);
        }

        protected void addIntentSpecificData(DataType instance, Intent baseIntent) { }

        protected final void processNotification(Intent intent) throws Exception {
            // A missing item id reads as -1, which getItemById then receives.
            int eventId = intent.getIntExtra(ExtraKey_ItemId, -1);
            String action = intent.getStringExtra(ExtraKey_NotificationAction);
            DataType item = getItemById(eventId);
            logInfo("Processing notification event id '" + eventId + "' == " + item);
            processItemNotification(item, action, intent);
        }

        /**
         * These default hooks for newer platforms fall back to the basic notification. Subclasses
         * override them to add interaction or expansion.
         */
        protected Notification createInteractableNotification(DataType instance) {
            return createBasicNotification(instance);
        }

        protected Notification createExpandableInteractableNotification(DataType instance) {
            return createInteractableNotification(instance);
        }

        public final void disposeAllNotifications() {
            // Copies the items to an array first because disposeNotification removes from the
            // vector while the loop runs.
            Object[] itemsArray = pendingNotifications.toArray();
            for (Object item : itemsArray)
                disposeNotification((DataType) item);
        }

        public final void postNotification(DataType instance) {
            // API level 10 and below get the basic form, levels 11 to 16 the interactable one, and
            // 17 and up the expandable one.
            @SuppressWarnings("deprecation")
            Notification notification = Build.VERSION.SDK_INT <= 10 ? createBasicNotification(instance)
                    : Build.VERSION.SDK_INT <= 16 ? createInteractableNotification(instance) : createExpandableInteractableNotification(instance);
            // A null notification is skipped silently, except in debug simulation, where it
            // throws.
            if (notification == null) {
                if (appNotificationManager.managerDelegator.isDebugSimulation())
                    throw new RuntimeException("notification == null");
            } else {
                // Notifying with the item id replaces any notification already posted under that
                // id.
                appNotificationManager.notificationManager.notify(getItemId(instance), notification);
                if (!pendingNotifications.contains(instance))
                    pendingNotifications.add(instance);
                onNotificationPosted(instance);
            }
        }

        protected void onNotificationPosted(DataType instance) { }

        public final void disposeNotification(DataType instance) {
            // Cancels by the same id postNotification used, so getItemId must return the same
            // value for the item on both calls.
            appNotificationManager.notificationManager.cancel(getItemId(instance));
            pendingNotifications.remove(instance);
        }

        /**
         * These delegator methods forward to the owning manager, so they work only after the
         * processor has been registered.
         */
        @Override
        public <Type extends BaseManager> Type getManager(Class<Type> managerClass) {
            return appNotificationManager.getManager(managerClass);
        }

        @Override
        public void sendEvent(String strCategory, String strAction, String strLabel, long value) {
            appNotificationManager.sendEvent(strCategory, strAction, strLabel, value);
        }

        @Override
        public void sendException(String descroption, Throwable t, boolean fatal) {
            appNotificationManager.sendException(descroption, t, fatal);
        }

        @Override
        public void sendView(String viewName) {
            appNotificationManager.sendView(viewName);
        }
    }
}
