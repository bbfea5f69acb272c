/*
 * Receives the five service events that ServiceLifecycleState dispatches, one method per constant.
 */
package com.syvatro.core.interfaces;

public interface ServiceLifecycleListener {
    void onServiceCreated();

    void onServiceStarted();

    void onServiceDestroyed();

    void onServiceConnected();

    void onServiceDisconnected();
}
