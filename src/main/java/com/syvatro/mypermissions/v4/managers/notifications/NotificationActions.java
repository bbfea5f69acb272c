/*
 * Action strings tied to pending intents and matched in each handler's processItemNotification
 * switch.
 */
package com.syvatro.mypermissions.v4.managers.notifications;

public interface NotificationActions {

    String Action_Trust = "Action_Trust";
    String Action_MoreInfo = "Action_MoreInfo";
    String Action_NotificationCancelled = "Action_NotificationCancelled";
    String Action_Click = "Action_Click";

}
