/*
 * No-op listener meant to be extended with only the callbacks needed. Its rationale callback
 * returns true, a value requestPermissions never reads.
 */
package com.syvatro.core.managers.runtimepermissions;

public class RuntimePermissionListenerImpl implements RuntimePermissionListener {
    @Override
    public void onPermissionGranted(String[] permission, boolean showDialogWasShown) {

    }

    @Override
    public void onPermissionDenied(String[] permission) {

    }

    @Override
    public boolean onShowPermissionRationale(String permission) {
        return true;
    }
}
