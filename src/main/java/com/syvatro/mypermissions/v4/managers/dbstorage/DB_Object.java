/*
 * Base for stored objects. It holds the row id, which stays -1 until a converter sets it, and a
 * merge hook that does nothing unless a subclass overrides it.
 */
package com.syvatro.mypermissions.v4.managers.dbstorage;

public class DB_Object
{
    private long dbId = -1;

    final void setDbId(long dbId)
    {
        this.dbId = dbId;
    }

    public long getDbId()
    {
        return dbId;
    }

    public void merge(DB_Object object)
    {

    }
}
