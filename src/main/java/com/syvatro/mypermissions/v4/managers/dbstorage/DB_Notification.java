/*
 * Tracks how often a notification was shown and when it was last shown, keyed by a short system
 * id. init gives the id a random positive value while it is still -1. notificationShown increments
 * the count and stamps the current time, and the two interval checks measure the time elapsed
 * since that stamp.
 */
package com.syvatro.mypermissions.v4.managers.dbstorage;

import com.syvatro.core.ui.BaseManager;

public class DB_Notification extends DB_Object
{
    /**
     * -1 means no id has been assigned yet, and init replaces it.
     */
    private short notificationSystemId = -1;
    private int count;
    private long lastShown;
    private int type;


    public short getNotificationSystemId()
    {
        return notificationSystemId;
    }


    public int getShownCount()
    {
        return count;

    }

    public long getLastShown()
    {
        return lastShown;
    }


    public void setNotificationSystemId(short notificationSystemId)
    {
        this.notificationSystemId = notificationSystemId;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }


    public void setShownCount(long count)
    {
        // Narrows the stored long to fit the int count field.
        this.count = (int) count;
    }
    // assigns a random system id if none is set yet
    public void init()
    {
        if (notificationSystemId == -1)
        {
            notificationSystemId = BaseManager.getNextRandomPositiveShort();
        }
    }

    public final void notificationShown()
    {
        count++;
        lastShown = System.currentTimeMillis();
    }

    final void setLastShown(long lastShown)
    {
        this.lastShown = lastShown;
    }

    public boolean wasShownInTheLast(long diff)
    {
        // Both comparisons are strict, so when exactly diff ms have passed, both checks return
        // false. A lastShown of 0 makes isIntervalPassed true for any diff smaller than the
        // current epoch time.
        return (System.currentTimeMillis()-lastShown < (diff));
    }

    public boolean isIntervalPassed(long diff)
    {
        return (System.currentTimeMillis()-lastShown > (diff));
    }

}
