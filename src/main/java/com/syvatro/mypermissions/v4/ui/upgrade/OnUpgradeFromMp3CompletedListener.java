/*
 * Callback dispatched when the Mp3 upgrade finishes, after UpgradeManager is notified.
 */
package com.syvatro.mypermissions.v4.ui.upgrade;

public interface OnUpgradeFromMp3CompletedListener {
    void onUpgradeFromMp3Completed();
}
