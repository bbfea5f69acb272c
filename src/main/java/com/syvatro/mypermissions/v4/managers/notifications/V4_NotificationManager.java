/*
 * Registers a fixed set of notification handlers when the manager initialises, then exposes two
 * kinds of entry points. The notify methods look up a handler by its class and post through it.
 * The open methods build an intent to MP4Activity, tag it with a V4_Notifications ordinal under
 * "Key_NotificationType", and start it from the application. The cancel and post-if-needed methods
 * apply one handler call across several handler classes. Each handler class looked up below is one
 * of those registered in init, so these methods assume init has already run.
 */
package com.syvatro.mypermissions.v4.managers.notifications;

import android.content.Intent;
import android.os.Bundle;

import com.syvatro.core.managers.notifications.NotificationManager;
import com.syvatro.core.ui.BaseActivity;
import com.syvatro.mypermissions.v4.activities.MP4Activity;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.ui.upgrade.HandlerV4_UpgradeFromMp3;

public class V4_NotificationManager extends NotificationManager {

    /**
     * Pairs an unsafe app with the apps that trigger an alternative suggestion for it.
     * notifyUninstallUnsafeApp expands each model into one notification per trigger.
     */
    public static class UninstallUnsafeAppModel {
        public final DB_App app;
        public final DB_App[] alternativeTriggers;

        public UninstallUnsafeAppModel(DB_App app, DB_App... alternativeTriggers) {
            this.app = app;
            this.alternativeTriggers = alternativeTriggers;
        }
    }

    /**
     * Hands the base class the broadcast receiver type that handles this manager's notification
     * events.
     */
    public V4_NotificationManager() {
        super(V4_NotificationReceiver.class);
    }

    @Override
    protected void init() {
        // The base setup runs first, and then the eleven handlers are added. The debug and
        // background-scan handlers are registered here but not looked up anywhere in this class.
        super.init();
        addNotificationProcessor(new HandlerV0_DebugNotification(this));
        addNotificationProcessor(new HandlerV4_LoginExpired(this));
        addNotificationProcessor(new HandlerV4_UpgradeFromMp3(this));
        addNotificationProcessor(new HandlerV4_AppsAccessNewPermissions(this));
        addNotificationProcessor(new HandlerV4_NewAppsWithoutAlternatives(this));
        addNotificationProcessor(new HandlerV4_UninstallUnsafeApp(this));
        addNotificationProcessor(new HandlerV4_AppWithAlternatives(this));
        addNotificationProcessor(new HandlerV4_UpgradeMandatory(this));
        addNotificationProcessor(new HandlerV4_LiveProtection(this));
        addNotificationProcessor(new HandlerV4_BackgroundScanNotification(this));
        addNotificationProcessor(new HandlerV4_WhatsNew(this));
    }

    public void notifyLiveProtectionEnabled() {
        getNotificationHandler(HandlerV4_LiveProtection.class).postNotification();
    }

    public void notifyUpgradeMandatory() {
        getNotificationHandler(HandlerV4_UpgradeMandatory.class).postNotification();
    }

    public void notifyUpgradeFromMp3() {
        getNotificationHandler(HandlerV4_UpgradeFromMp3.class).postNotification();
    }

    public void notifyWhatsNew() {
        getNotificationHandler(HandlerV4_WhatsNew.class).postNotification();
    }

    public void notifyNewApps(DB_App... apps) {
        getNotificationHandler(HandlerV4_NewAppsWithoutAlternatives.class).postNotification(apps);
    }

    /**
     * Posts once per (app, trigger) pair. For example, models A with triggers [X, Y] and B with no
     * triggers give two posts, (A, X) and (A, Y); a model with an empty trigger array posts
     * nothing.
     */
    public void notifyUninstallUnsafeApp(UninstallUnsafeAppModel... uninstallUnsafeApps) {
        for (UninstallUnsafeAppModel model : uninstallUnsafeApps) {
            for (DB_App alternativeTrigger : model.alternativeTriggers) {
                getNotificationHandler(HandlerV4_UninstallUnsafeApp.class).postNotification(model.app, alternativeTrigger);
            }
        }
    }

    public void notifyAppsWithAlternatives(DB_App... alternativeTriggers) {
        getNotificationHandler(HandlerV4_AppWithAlternatives.class).postNotification(alternativeTriggers);
    }

    public void notifyLoginExpired(DB_Account account) {
        getNotificationHandler(HandlerV4_LoginExpired.class).postNotification(account);
    }

    public void notifyNewPermissionRequest(DB_App... apps) {
        getNotificationHandler(HandlerV4_AppsAccessNewPermissions.class).postNotification(apps);
    }

    /**
     * Wraps the single app's database id in a one-element array so the list screen receives the
     * same extra shape as a multi-app list. The type passed is
     * NewAppWithoutAlternatives.ordinal(), which is 1.
     */
    public void openAppDetailsScreen(DB_App app) {
        Bundle extras = new Bundle();
        extras.putLongArray("Key_AppsDBIds", new long[]{app.getDbId()});
        openAppsListScreen(extras, V4_Notifications.NewAppWithoutAlternatives.ordinal());
    }

    /**
     * The type is written before the caller's extras are added, so an extras bundle that also
     * holds "Key_NotificationType" replaces it.
     */
    public void openAppsListScreen(Bundle extras, int type) {
        Intent i = createNotificationIntent(MP4Activity.class, type);
        i.putExtras(extras);
        getApplication().startActivity(i);
    }

    protected final Intent createNotificationIntent(Class<? extends BaseActivity> activity, int type) {
        Intent i = new Intent(getApplication(), activity);
        i.putExtra("Key_NotificationType", type);
        // NEW_TASK allows the start from a context outside an activity, such as the application.
        // SINGLE_TOP reuses an MP4Activity that is already on top instead of stacking a new one.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

    public void openLoginScreen(Bundle extras) {
        Intent i = createNotificationIntent(MP4Activity.class, V4_Notifications.LoginExpired.ordinal());
        i.putExtras(extras);
        getApplication().startActivity(i);
    }

    public void openDashboard() {
        Intent i = createNotificationIntent(MP4Activity.class, V4_Notifications.LiveProtection.ordinal());
        getApplication().startActivity(i);
    }

    public void openUpgradeFromMp3() {
        Intent i = createNotificationIntent(MP4Activity.class, V4_Notifications.UpgradeFromMp3.ordinal());
        getApplication().startActivity(i);
    }

    public void openUpgradeMandatoryScreen() {
        Intent i = createNotificationIntent(MP4Activity.class, V4_Notifications.UpgradeMandatory.ordinal());
        getApplication().startActivity(i);
    }

    /**
     * Cancels six of the eleven handlers. LoginExpired, UninstallUnsafeApp, AppWithAlternatives,
     * debug and background-scan notifications are left as they are.
     */
    public void cancelAllNotifications() {
        getNotificationHandler(HandlerV4_NewAppsWithoutAlternatives.class).cancelNotification();
        getNotificationHandler(HandlerV4_AppsAccessNewPermissions.class).cancelNotification();
        getNotificationHandler(HandlerV4_LiveProtection.class).cancelNotification();
        getNotificationHandler(HandlerV4_UpgradeMandatory.class).cancelNotification();
        getNotificationHandler(HandlerV4_UpgradeFromMp3.class).cancelNotification();
        getNotificationHandler(HandlerV4_WhatsNew.class).cancelNotification();
    }

    /**
     * Each of the three handlers decides for itself whether to post. They run in order: new
     * permissions, new apps without alternatives, then apps with alternatives.
     */
    public void postNotificationsIfNeeded() {
        getManager(V4_NotificationManager.class).getNotificationHandler(HandlerV4_AppsAccessNewPermissions.class).postNotificationIfNeeded();
        getManager(V4_NotificationManager.class).getNotificationHandler(HandlerV4_NewAppsWithoutAlternatives.class).postNotificationIfNeeded();
        getManager(V4_NotificationManager.class).getNotificationHandler(HandlerV4_AppWithAlternatives.class).postNotificationIfNeeded();
    }
}
