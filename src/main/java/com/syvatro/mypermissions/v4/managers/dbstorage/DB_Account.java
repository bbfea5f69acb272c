/*
 * Stored form of a service account, linking to its icon and notification rows by database id while
 * also holding the loaded objects. setIcon and setNotification keep each object and its id in
 * step, and -1 marks a missing link. DB_AccountsConverter fills instances from cursor rows through
 * the package-private setters, restoring ids only, so icon and notification stay null until set.
 * merge updates only the display fields from a newer copy.
 */
package com.syvatro.mypermissions.v4.managers.dbstorage;

import com.syvatro.mypermissions.managers.scriptExecuter.JS_Account;
import com.syvatro.mypermissions.managers.services.ServiceType;

/**
 * Represents an account or user in a specific app service.
 */
public class DB_Account extends DB_Object
{
    private String niceName;
    private String serviceKey;
    private String userId;
    private DB_Icon icon;
    /**
     * -1 means no icon is linked; the converter writes the value whatever it is.
     */
    private long iconDbId = -1;
    private boolean isLoggedIn;
    private boolean hasScanned;
    private long updatedAt;

    /**
     * -1 means no notification is linked; the converter leaves the column out in that case.
     */
    private long notificationId = -1;
    private long loginNotificationTime = -1;

    private long lastPermissionsScanned;
    private DB_Notification notification;

    public DB_Account()
    {

    }

    /**
     * Needs a non-null icon; its database id is copied now, so the icon should already hold its
     * final id.
     */
    public DB_Account(final JS_Account account, final DB_Icon icon)
    {
        this.serviceKey = account.getServiceKey();
        this.userId = account.getUserId();
        this.niceName = account.getNiceName();
        this.icon = icon;
        this.iconDbId = icon.getDbId();
    }

    public DB_Account(final String userId, final String serviceKey)
    {
        this.userId = userId;
        this.serviceKey = serviceKey;
    }

    /**
     * Copies the id at call time; a later change to the icon's id is not seen here.
     */
    public void setIcon(DB_Icon icon)
    {
        this.icon = icon;
        this.iconDbId = icon.getDbId();
    }

    @Override
    public String toString()
    {
        return "DBAccount: (" +
                this.niceName +
                ": " +
                this.userId +
                "," +
                this.serviceKey +
                ")";
    }

    public void setNiceName(String niceName)
    {
        this.niceName = niceName;
    }

    void setServiceKey(String serviceKey)
    {
        this.serviceKey = serviceKey;
    }

    void setUserId(String userId)
    {
        this.userId = userId;
    }

    public void setIsLoggedIn(boolean isLoggedIn)
    {
        this.isLoggedIn = isLoggedIn;
    }

    public void setHasScanned(boolean hasScanned)
    {
        this.hasScanned = hasScanned;
    }

    void setUpdatedAt(long updatedAt)
    {
        this.updatedAt = updatedAt;
    }

    public final String getNiceName()
    {
        return niceName;
    }

    /**
     * Takes only the icon, icon id and nice name from the newer copy; userId, serviceKey, login
     * and scan flags, timestamps and notification are kept. Passing anything that is not a
     * DB_Account throws ClassCastException.
     */
    @Override
    public void merge(DB_Object _new)
    {
        final DB_Account newAccount = (DB_Account) _new;

        this.icon = newAccount.getIcon();
        this.iconDbId = newAccount.getIconDbId();
        this.niceName = newAccount.getNiceName();

    }

    public final long getIconDbId()
    {
        return iconDbId;
    }

    public final String getServiceKey()
    {
        return serviceKey;
    }

    public final String getUserId()
    {
        return userId;
    }

    public final DB_Icon getIcon()
    {
        return icon;
    }

    public final boolean isLoggedIn()
    {
        return isLoggedIn;
    }

    public final boolean hasScanned()
    {
        return hasScanned;
    }

    public final long getUpdatedAt()
    {
        return updatedAt;
    }

    final void setIconDbId(long iconDbId)
    {
        this.iconDbId = iconDbId;
    }

    public final ServiceType getService()
    {
        // Resolved from serviceKey on every call rather than stored.
        return ServiceType.getServiceTypeByKey(serviceKey);
    }

    public void setLastPermissionsScanned(long lastPermissionsScanned)
    {
        this.lastPermissionsScanned = lastPermissionsScanned;
    }

    public long getLastPermissionsScanned()
    {
        return lastPermissionsScanned;
    }

    public long getNotificationId()
    {
        return notificationId;
    }

    public void setNotificationId(long notificationId)
    {
        this.notificationId = notificationId;
    }

    public long getLoginNotificationTime()
    {
        return loginNotificationTime;
    }

    public void setLoginNotificationTime(long loginNotificationTime)
    {
        this.loginNotificationTime = loginNotificationTime;
    }

    public DB_Notification getNotification()
    {
        return notification;
    }

    /**
     * Needs a non-null notification, since its id is read right away.
     */
    public void setNotification(DB_Notification notification)
    {
        this.notification = notification;
        this.notificationId = notification.getDbId();
    }
}
