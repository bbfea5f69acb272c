package com.syvatro.core.interfaces;

import com.google.gson.Gson;
import com.syvatro.core.ui.BaseManager;

/**
 * Facilitate communication between managers by allowing to get an instance of another Manager
 *
 */
public interface BL_ManagerDelegator {

    <Type extends BaseManager> Type getManager(Class<Type> managerClass);
    /**
     * Analytics and crash-log helpers, so managers can report without holding the modules
     * themselves.
     */
    void sendView(String viewTitle);
    void	sendView(String format, Object... args);
    void sendEvent(String category, String action, String label, long value);
    void sendException(String description, Throwable e, boolean fatal);
    void sendCrashlyticsLog(String message);
    void sendCrashlyticsLog(String format, Object... args);

    /**
     * Shared Gson instance for serialization.
     */
    public Gson getGson();


}
