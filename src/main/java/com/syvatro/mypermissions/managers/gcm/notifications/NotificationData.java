/*
 * A plain holder of a push message's type, icon type and texts, filled from outside since there
 * are no setters.
 */
package com.syvatro.mypermissions.managers.gcm.notifications;

/**
 * The content of a push notification message (mapped from its JSON by the GCM manager). The old
 * GCM_Message.GCM_Content is this class.
 */
public class NotificationData {

    /**
     * A field left unfilled reads 0 for the ints and null for the texts.
     */
    protected int message_type;
    protected int icon_type;
    protected String ticker;
    protected String title;
    protected String body;

    public int getMessageType() {
        return this.message_type;
    }

    public final int getIconType() {
        return this.icon_type;
    }

    public String getTicker(){
        return this.ticker;
    }

    public String getTitle(){
        return this.title;
    }

    public String getBody(){
        return this.body;
    }
}
