/*
 * Callback that receives any number of selected DB_App objects in one varargs call.
 */
package com.syvatro.mypermissions.ui.v0;

import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;

public interface OnRandomAppsSelectedListener {
    void onRandomAppSelected(DB_App... app);
}
