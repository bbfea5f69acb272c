/*
 * Supplies flavor-specific manager classes; BLManager registers them right after
 * InstallReferrerManager and skips a null list.
 */
package com.syvatro.mypermissions.core;

import com.syvatro.core.ui.BaseManager;

import java.util.List;

public interface FlavorManager {
    public List<Class<? extends BaseManager>> getFlavorManagers();
}
