/*
 * Callback that receives the DB_App record of a clicked app.
 */
package com.syvatro.mypermissions.v4.ui.appDetails;

import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;

public interface OnAppClickListener {

    void onAppClicked(DB_App app);

}
