/*
 * Runs the startup helper synchronously in onCreate, then starts Crashlytics through Fabric only
 * in non-debug builds, which means after the helper's startup has returned.
 */
package com.syvatro.mypermissions.core;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class MyPermissionsStandaloneApplication extends Application {

    MyPermissionsApplicationHelper helper;

    @Override
    public void onCreate() {
        super.onCreate();
        helper = new MyPermissionsApplicationHelper();
        helper.onCreateCalled(this);

        if (!helper.isDebug()) {
            Crashlytics crashlytics = new Crashlytics();
            Fabric.with(MyPermissionsStandaloneApplication.this, crashlytics);
        }

    }
}
