package com.syvatro.core.interfaces;

/**
 * Interface to subscribe to the lifecycle events of an {@link android.app.Activity} (see
 * {@link com.syvatro.core.consts.LifeCycleState}).
 */
public interface ActivityLifecycleListener {

    /** Notifies when onCreate() is called*/
    public void onCreate();

    /** Notifies when onStart() is called*/
    public void onStart();

    /** Notifies when onResume() is called*/
    public void onResume();

    /** Notifies when onPause() is called*/
    public void onPause();

    /** Notifies when onStop() is called*/
    public void onStop();

    /** Notifies when onDestroy() is called*/
    public void onDestroy();
}
