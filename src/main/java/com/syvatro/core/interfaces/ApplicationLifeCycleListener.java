package com.syvatro.core.interfaces;

/**
 * Enables notification on creation of the application
 *
 */
public interface ApplicationLifeCycleListener {

    /**
     * Called once the application has been created.
     */
    public void onApplicationCreated();
}
