/*
 * Debug notification kinds. RendererV0_Notification displays each one by its constant name, so the
 * names also serve as on-screen labels.
 */
package com.syvatro.mypermissions.ui.v0;

public enum V4_DebugNotifications {
    UpgradeFromMp3,
    UpgradeMandatory,

    NewApp1,
    NewApp2,
    NewApp4,

    NewPermissions1,
    NewPermissions2,
    NewPermissions4,

    NewAppWithAlternatives,
    WithAltPluralApps,

    UnsafeSingleApp,
    UnsafeSingleAppWithDelay,
    UnsafePluralApp,

    LoginExpired,
    FacebookLoginExpired,

    LiveProtection,

    ShowNotificationsIfNeeded,
}
