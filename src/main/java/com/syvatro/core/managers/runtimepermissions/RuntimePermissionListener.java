package com.syvatro.core.managers.runtimepermissions;

public interface RuntimePermissionListener {

    /**
     * The second argument is true when a system dialog preceded the grant, false when the
     * permission was already held.
     */
    void onPermissionGranted(String[] permission, boolean showDialogWasShown);

    void onPermissionDenied(String[] permission);

    /*
    Gives option to inform the user about the reason of the permission being requested.
    Called when the system indicates that a rationale should be shown for the permission.
     */
    boolean onShowPermissionRationale(String permission);
}
