/*
 * Supplies no flavor-specific managers: each call returns a new, empty, modifiable list of manager
 * classes.
 */
package com.syvatro.mypermissions.managers.flavors;

import com.syvatro.core.ui.BaseManager;
import com.syvatro.mypermissions.core.FlavorManager;

import java.util.ArrayList;
import java.util.List;

public class FlavorManagerImpl implements FlavorManager{
    @Override
    public List<Class<? extends BaseManager>> getFlavorManagers() {
        return new ArrayList<Class<? extends BaseManager>>();
    }
}
