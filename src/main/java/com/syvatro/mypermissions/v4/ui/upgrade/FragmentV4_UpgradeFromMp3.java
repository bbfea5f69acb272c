/*
 * Upgrade-from-Mp3 screen whose completion is always posted straight to the UI thread.
 */
package com.syvatro.mypermissions.v4.ui.upgrade;

public class FragmentV4_UpgradeFromMp3 extends FragmentV4_BaseUpgradeFromMp3 {

    @Override
    public boolean handleSessionId(Runnable onPostExecute) {
        return false;
    }

}
