/*
 * Static helpers that choose between Android API-level code paths for tinting and setting view
 * backgrounds and for detecting a hardware menu key.
 */
package com.syvatro.core.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewConfiguration;

public final class ViewTools {

    public static void setBackgroundTintColor(final View v, final int color) {
        // The int is a color resource id, resolved through the view's resources into a one-color
        // state list.
        setBackgroundTintColor(v, ColorStateList.valueOf(v.getResources().getColor(color)));
    }

    public static void setBackgroundTintColor(final View v, final ColorStateList color) {
        // Below Lollipop the background is wrapped, tinted and set back on the view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable d = DrawableCompat.wrap(v.getBackground());
            DrawableCompat.setTintList(d, color);
            v.setBackgroundDrawable(d);
        } else {
            ViewCompat.setBackgroundTintList(v, color);
        }
    }

    public static boolean deviceHasHardwareMenuKey(final Context c) {
        // API 10 or lower counts as having the key, 11 to 13 never does, and 14 or higher asks
        // ViewConfiguration.
        return Build.VERSION.SDK_INT <= 10 || (Build.VERSION.SDK_INT >= 14 && ViewConfiguration.get(c).hasPermanentMenuKey());
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

}
