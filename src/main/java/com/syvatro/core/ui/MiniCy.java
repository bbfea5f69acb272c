/*
 * Declares the application-wide facade that UI and manager code use for resources, strings,
 * toasts, starting activities, system services, package and version data, preferences, the
 * main-thread handler and iteration over modules by type. MiniCyBuilder creates the single
 * MiniCyImpl behind it and returns it as this type.
 */
package com.syvatro.core.ui;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Spanned;

import com.syvatro.core.interfaces.BL_ManagerDelegator;
import com.syvatro.core.interfaces.Processor;

public interface MiniCy extends BL_ManagerDelegator {
    void setActivityInForeground(BaseActivity baseActivity);

    Resources getResources();

    void toast(String message, int length);

    void toast(int resId, int length, Object... args);

    void toastDebug(String message);

    void cancelDebug();

    void startActivity(Intent intent);

    String getString(int stringId, Object... arguments);

    /**
     * Takes the format arguments as a plain array rather than varargs, unlike getString, so
     * callers must build the array themselves.
     */
    Spanned getStringAsHtml(int stringId, Object[] arguments);

    boolean isAllowedToShowDebugToast();

    void setAllowedToShowDebugToast(boolean isAllowedToShowDebugToast);

    Drawable getDrawable(int resId);

    boolean isDebug();

    Configuration getConfiguration();

    <T extends Application> T getApplication();

    /**
     * The certificate type is MiniCyImpl's own, which Config fills with a default instance and a
     * class.
     */
    MiniCyImpl.Certificate getCertificate();

    void postActivityAction(ActivityStackAction activityStackAction);

    Object getSystemService(String sensorService);

    boolean isMainThread();

    boolean hasActiveActivity();

    PackageManager getPackageManager();

    void waitForDebugger();

    ContentResolver getContentResolver();

    String getVersion();

    Handler getUI_Handler();

    int getVersionCode();

    SharedPreferences getSharedPreferences(String name, int mode);

    String getPackageName();

    <T> void processModulesOfType(Class<T> clazz, Processor<T> processor);

    boolean isEmulator();
}
