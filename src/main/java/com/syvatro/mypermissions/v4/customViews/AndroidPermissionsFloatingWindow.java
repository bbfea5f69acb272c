/*
 * Shows one full-width overlay, 130 dp tall, pinned to the top of the screen. Its title is the
 * permission-edit string followed by the label of the given package. If the package can't be
 * resolved, the label stays empty and only the prefix and a space are shown. show and hide pass
 * straight through to the underlying FloatingWindow.
 */
package com.syvatro.mypermissions.v4.customViews;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.utils.Tools;

public class AndroidPermissionsFloatingWindow {


    private FloatingWindow top;

    public AndroidPermissionsFloatingWindow(final Context context, final String pkgName) {
        int height = Tools.dpToPx(context.getResources(), 130);
        top = new FloatingWindow(context, 0, 0, Tools.getScreenSize(context).x, height, R.layout.v4_overlay_permissions) {
            @Override
            protected void onViewInflated(View view) {

                // Starts empty so that any lookup failure still produces usable text, not an
                // exception.
                String appName = "";
                try {
                    PackageManager pm = view.getContext().getPackageManager();
                    ApplicationInfo applicationInfo = pm.getApplicationInfo(pkgName, 0);
                    appName = pm.getApplicationLabel(applicationInfo).toString();
                } catch (Exception e) {
                }

                TextView txtTitle = (TextView) view.findViewById(R.id.title);
                txtTitle.setText(view.getContext().getString(R.string.V4_PermissionEditTitle) + " " + appName);
            }
        };
    }

    public void show() {
        top.show();
    }

    public void hide() {
        top.hide();
    }
}
