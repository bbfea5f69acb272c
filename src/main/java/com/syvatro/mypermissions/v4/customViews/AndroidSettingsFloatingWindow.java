/*
 * Builds two screen overlays around an app's system settings page. The top overlay, sizes[0]
 * pixels tall, shows the edit description, the app label and the app icon. The bottom overlay
 * covers from y = sizes[1] down to the bottom of the screen. A touch outside the top overlay hides
 * both overlays after 400 ms and then notifies the listener. sizes must therefore hold at least
 * two entries.
 */
package com.syvatro.mypermissions.v4.customViews;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.utils.Tools;
import com.squareup.picasso.Picasso;

public class AndroidSettingsFloatingWindow {


    public interface OnPermissionsButtonClickedListener {
        void onPermissionsButtonClicked();
    }

    private FloatingWindow top;
    private FloatingWindow bottom;

    private Context context;

    /**
     * Used only by the outside-touch callback. It is created at the end of the constructor, so it
     * already exists before show can be called and before any touch can arrive.
     */
    private Handler handler;

    private OnPermissionsButtonClickedListener onPermissionsButtonClickedListener;

    public AndroidSettingsFloatingWindow(final Context context, final String pkgName, int[] sizes, OnPermissionsButtonClickedListener listener) {
        this.context = context;
        onPermissionsButtonClickedListener = listener;

        Point point = Tools.getScreenSize(context);
        int height = sizes[0];


        top = new FloatingWindow(context, 0, 0, point.x, height, R.layout.v4_overlay_settings_top) {
            @Override
            protected void onViewInflated(View view) {

                String appName = "";
                try {
                    PackageManager pm = view.getContext().getPackageManager();
                    ApplicationInfo applicationInfo = pm.getApplicationInfo(pkgName, 0);
                    appName = pm.getApplicationLabel(applicationInfo).toString();
                } catch (Exception e) {
                }

                String desc = view.getContext().getString(R.string.V4_PermissionEdit) + " " + appName;
                TextView txtDesc = (TextView) view.findViewById(R.id.desc);
                txtDesc.setText(desc);

                ImageView icon = (ImageView) view.findViewById(R.id.app_icon);
                // The icon is requested as an app-icon: URI built from the package name and loaded
                // by Picasso.
                String iconUri = "app-icon:" + pkgName;
                Picasso.with(context.getApplicationContext()).load(iconUri).into(icon);

                View arrow = view.findViewById(R.id.arrow);
            }
        };

        top.setOnTouchOutsideListener(new FloatingWindow.OnTouchOutsideListener() {
            @Override
            public void onTouchOutside(FloatingWindow floatingWindow) {

                // The delay lets the outside touch reach the window underneath before the overlays
                // are removed and the listener is told the permissions button was pressed.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        hide();
                        if (onPermissionsButtonClickedListener != null) {
                            onPermissionsButtonClickedListener.onPermissionsButtonClicked();
                        }
                    }
                }, 400L);
            }
        });

        int y = sizes[1];
        // Height is the rest of the screen below y. For example, a 1920 px tall screen with y =
        // 1500 gives a bottom overlay 420 px tall.
        bottom = new FloatingWindow(context, 0, y, point.x, point.y - y, R.layout.v4_overlay_settings_bottom);

        handler = new Handler();
    }

    /**
     * Both overlays are added together and removed together, so the top and bottom regions always
     * appear as a pair.
     */
    public void show() {
        top.show();
        bottom.show();
    }

    public void hide() {
        top.hide();
        bottom.hide();
    }
}
