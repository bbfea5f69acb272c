/*
 * Lists the V4 notification kinds, each with a numeric dbType and a storageKey equal to its
 * constant name. V4_NotificationManager sends ordinal() rather than dbType as the intent type. The
 * two currently match, so reordering constants changes those values.
 */
package com.syvatro.mypermissions.v4.managers.notifications;

public enum V4_Notifications {
    LoginExpired(0, "LoginExpired"),
    NewAppWithoutAlternatives(1, "NewAppWithoutAlternatives"),
    AppAccessNewPermissions(2, "AppAccessNewPermissions"),
    UnsafePluralApp(3, "UnsafePluralApp"),
    NewAppWithAlternatives(4, "NewAppWithAlternatives"),
    UpgradeFromMp3(5, "UpgradeFromMp3"),
    UpgradeMandatory(6, "UpgradeMandatory"),
    LiveProtection(7, "LiveProtection"),
    WhatsNew(8, "WhatsNew"),
    BackgroundScan(9, "BackgroundScan");

    public final int dbType;
    public final String storageKey;

    V4_Notifications(int dbType, String storageKey) {
        this.dbType = dbType;
        this.storageKey = storageKey;
    }
}
