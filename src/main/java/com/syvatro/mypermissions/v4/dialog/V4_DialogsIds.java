/*
 * Renderers pass ordinal() as their dialog id, so ids follow declaration order, and inserting or
 * reordering constants shifts the ids of all later ones.
 */
package com.syvatro.mypermissions.v4.dialog;

public enum V4_DialogsIds {
    ServerUnreachable,
    ServerError,
    ScriptRegexBug,
    PrivacyRiskFactor,
    UserActionsExplained,
    LanguageSelection,
    NotificationPolicy,
    Scanning,
    RealtimeInfo,
    Rate,
    RiskFactorConceptExplained,
    RiskLevelInfo,
    HikariLogoutDevice,
    HikariLoginErrorDialog,
    HikariLogoutErrorDialog,
    NaranyaCancelDialog,
    NaranyaAccountCancelledDialog,
    NoActivitiesDialog,
    PartnerLogoutDevice,
    PartnerLoginErrorDialog
}
