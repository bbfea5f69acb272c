/*
 * Requests one runtime permission at a time and reports the outcome through a
 * RuntimePermissionListener. requestPermissions chooses among four cases: already granted,
 * rationale, previously asked and first request. A boolean preference per permission remembers
 * whether the app has asked before. requestPermission registers a one-shot result listener on the
 * BaseActivity before starting the system request with the fixed request code 100, then splits the
 * results into granted and denied lists.
 */
package com.syvatro.core.managers.runtimepermissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.syvatro.core.managers.PreferencesManager;
import com.syvatro.core.ui.BaseActivity;
import com.syvatro.core.ui.BaseManager;

import java.util.ArrayList;
import java.util.Arrays;

public class AndroidRuntimePermissionsManager extends BaseManager {
    
    @Override
    public void init() {
        
    }
    
    public void requestPermissions(final BaseActivity baseActivity, final RuntimePermissionListener listener, boolean requestIfRationaleShown, Class<? extends PreferencesManager> preferencesManager, String permission) {

        // Keyed by the permission name with a default of false; the preferences manager type
        // passed in decides where the flag is stored.
        final PreferencesManager.BooleanPreference permissionAlreadyRequestedInTheApp = getManager(preferencesManager)
                .new BooleanPreference(permission, false);

        String[] arrPermission = new String[]{permission};

        if (ActivityCompat.checkSelfPermission(baseActivity, permission) == PackageManager.PERMISSION_GRANTED) {
            listener.onPermissionGranted(arrPermission, false);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(baseActivity, permission)) {
            // The listener's return value is ignored; only requestIfRationaleShown decides whether
            // the dialog opens after the rationale.
            listener.onShowPermissionRationale(permission);
            if (requestIfRationaleShown) {
                requestPermission(baseActivity, arrPermission, 100, listener);
            }
        } else if (permissionAlreadyRequestedInTheApp.get()) {
            listener.onPermissionDenied(arrPermission);
        } else {
            // The flag is stored before the request, so it stays set even if no result ever
            // arrives.
            permissionAlreadyRequestedInTheApp.set(true);
            requestPermission(baseActivity, arrPermission, 100, listener);
        }

    }

    private void requestPermission(final BaseActivity baseActivity, final String[] arrPermission, int requestCode, final RuntimePermissionListener listener) {
        final int expectedRequestCode = requestCode;
        baseActivity.addPermissionRequestListener(new BaseActivity.OnPermissionRequestListener() {

            @Override
            public void onRequestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
                // Skips results for other request codes or other permissions. An empty permissions
                // array passes this check, which is what the system returns when the interaction
                // is cancelled.
                if (requestCode != expectedRequestCode
                        || (permissions.length > 0 && !Arrays.equals(permissions, arrPermission))) {
                    return;
                }
                // Removed on the first result of its own request, so one listener serves one
                // request.
                baseActivity.removePermissionRequestListener(this);

                // An empty result reports denial with the permissions array as received, which may
                // itself be empty.
                if (grantResults == null || grantResults.length == 0) {

                    listener.onPermissionDenied(permissions);
                } else {
                    ArrayList<String> granted = new ArrayList<String>();
                    ArrayList<String> denied = new ArrayList<String>();

                    // grantResults and permissions are parallel arrays, so index i names the
                    // permission for result i.
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                            granted.add(permissions[i]);

                        } else {
                            denied.add(permissions[i]);
                        }
                    }

                    // With several permissions both callbacks can fire; with the single permission
                    // requested here, exactly one does. true marks that the dialog was shown.
                    if (granted.size() > 0) {

                        listener.onPermissionGranted(granted.toArray(new String[granted.size()]), true);
                    }

                    if (denied.size() > 0) {
                        listener.onPermissionDenied(denied.toArray(new String[denied.size()]));
                    }
                }
            }
        });

        // The listener is added first, so a result cannot arrive before something is waiting for
        // it.
        ActivityCompat.requestPermissions(baseActivity, arrPermission, requestCode);
    }
}
