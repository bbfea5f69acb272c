package com.syvatro.core.utils;

import android.app.Activity;
import android.content.Context;

/**
 * Plain stand-in for the debug-only view server (a socket server that lets the hierarchy viewer
 * inspect an app's windows). BaseActivity calls it only when MiniCy reports a debug build; here
 * the three calls do nothing.
 */
public final class ViewServer {

    private static final ViewServer Instance = new ViewServer();

    private ViewServer() {}

    public static ViewServer get(Context context) {
        return Instance;
    }

    public void addWindow(Activity activity) {}

    public void removeWindow(Activity activity) {}

    public void setFocusedWindow(Activity activity) {}
}
