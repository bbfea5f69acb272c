package com.syvatro.core.interfaces;

/**
 * Interface to subscribe new {@link Fragment} to notifications for viewChangedEvents
 *
 */
public interface FragmentLifecycleListener extends ActivityLifecycleListener {

    /** Notifies when {@link Fragment.onCreateView()} is called*/
    public void onViewCreated();

    /** Notifies when {@link Fragment.onDestroyView()} is called*/
    public void onViewDestroyed();
}
