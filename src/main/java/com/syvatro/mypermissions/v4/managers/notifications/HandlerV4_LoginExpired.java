/*
 * Posts a notification saying an account's login has expired, and handles what the user does with
 * it. postNotification reuses or creates the account's DB_Notification, checks two intervals from
 * the preferences policy, builds the notification with the account's db id in a bundle, posts it,
 * then saves the notification and the account on a background thread. processItemNotification
 * reads that id back to find the same account, records a view hit for a cancel or a click, and on
 * a click asks V4_NotificationManager to open the login screen.
 */
package com.syvatro.mypermissions.v4.managers.notifications;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.syvatro.core.R;
import com.syvatro.core.consts.IntentKeys;
import com.syvatro.core.managers.notifications.NotificationManager;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.core.ui.MiniCyBuilder;
import com.syvatro.mypermissions.consts.MP4Certificate;
import com.syvatro.mypermissions.consts.NotificationPolicy;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Notification;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;

public class HandlerV4_LoginExpired extends HandlerV4_SystemNotification implements IntentKeys {

    protected HandlerV4_LoginExpired(NotificationManager manager) {
        super(manager, V4_Notifications.LoginExpired);
    }

    @Override
    protected void processItemNotification(int notificationId, String action, Bundle savedData) {

        // This is the same key postNotification stores, and the account and its notification are
        // found again from this id alone.
        final long accountDbId = savedData.getLong("Key_LoginExpiredAccountDbId");
        V4_StorageManager v4_storageManager = getManager(V4_StorageManager.class);
        final DB_Account account = v4_storageManager.getAccount(accountDbId);

        final DB_Notification notification = account.getNotification();

        // Actions other than cancel and click pass through without effect.
        switch(action) {
            case Action_NotificationCancelled:

                sendView(String.format("/v4/PM/Notification/LoginExpired/Cancelled/%s/%s", account.getService().getKey(), notification.getShownCount()));
                break;

            case Action_Click:

                sendView(String.format("/v4/PM/Notification/LoginExpired/Clicked/%s/%s", account.getService().getKey(), notification.getShownCount()));

                // fire the login screen...
                V4_NotificationManager v4_notificationManager = getManager(V4_NotificationManager.class);
                // The whole bundle is forwarded, so the login screen gets the bundle holding the
                // account db id.
                v4_notificationManager.openLoginScreen(savedData);
                break;
        }

    }

    public void postNotification(final DB_Account account) {

        logInfo("Will show login expired notification: " + account);

        DB_Notification notification = account.getNotification();

        // On the first expiry for this account, a record with a random positive short as its
        // system id is attached, and later posts reuse that id.
        if(null == notification) {

            notification = new DB_Notification();
            notification.setNotificationSystemId(BaseManager.getNextRandomPositiveShort());
            account.setNotification(notification);
        }

        V4_PreferencesManager v4_PreferencesManager = getManager(V4_PreferencesManager.class);
        final NotificationPolicy policy = v4_PreferencesManager.notificationsPolicy.get();

        MiniCyBuilder.getInstance().getCertificate();
        final MP4Certificate certificate = MP4Certificate.Production;


        // first thing, we see if we can do this at all...
        long minimumInterval = policy.getNotificationInterval();

        // Both intervals must pass, first the general policy interval and then the login-specific
        // one. Failing either returns before anything is built or saved.
        if(!notification.isIntervalPassed(minimumInterval)) {

            logInfo("Will NOT show login expired notification: NOT the time by Policy: " + minimumInterval);
            return;
        }

        // The assignment inside the condition replaces minimumInterval, so the log below prints
        // the login interval, not the general one.
        if(!notification.isIntervalPassed(minimumInterval = policy.getLoginNotificationInterval())) {
            logInfo("Will NOT show login expired notification: NOT the time by interval passed since last notification: " + minimumInterval);
            return;
        }

        final short notificationId = notification.getNotificationSystemId();
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplication());
        Bundle savedData = new Bundle();

        // logic to insert this into the builder / savedData
        final ServiceType service = account.getService();
        // This is read back in processItemNotification under the same key.
        savedData.putLong("Key_LoginExpiredAccountDbId", account.getDbId());

        final String ticker = getString(R.string.V4_Notification_LoginExpired_Ticker, service.getDisplayName());

        setupDefaultViewNotification(builder, ticker,
                ticker,
                getString(R.string.V4_Notification_LoginExpired_Body,
                        account.getNiceName(),
                        service.getDisplayName()

                ));

        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), service.getServiceNotificationIcon()));

        // One bundle serves both listeners, so a cancel and a click both carry the account db id.
        addDeleteNotificationListener(notificationId, builder, savedData);
        addClickNotificationListener(notificationId, builder, savedData);

        logInfo("Showing login expired notification: " + account);
        super.postNotification(notificationId, builder);

        // The type is spread per service: with a dbType of 5 and a service of ordinal 2, the
        // stored type is 5 + 62 = 67.
        notification.setType(V4_Notifications.LoginExpired.dbType + service.ordinal() * 31);
        // The notification is marked shown only after the post call returns, and the view hit
        // below reads the count after this call.
        notification.notificationShown();

        sendView(String.format("/v4/PM/Notification/LoginExpired/%s/%s", account.getService().getKey(), notification.getShownCount() + ""));

        // The anonymous Runnable needs a final variable, and notification may have been reassigned
        // above.
        final DB_Notification finalNotification = notification;
        postOnBackground(new Runnable() {
            @Override
            public void run() {
                getManager(V4_StorageManager.class).insertOrUpdateNotifications(finalNotification);
                // The account is saved too because it may have just received a new notification
                // record.
                getManager(V4_StorageManager.class).insertOrUpdateAccountById(account);
            }
        });
    }
}
