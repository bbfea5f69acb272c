/*
 * Each constant carries a mutable flag; as an enum constant it is one instance shared across the
 * process, and it starts false again when the process restarts.
 */
package com.syvatro.mypermissions.ui.v0;

/**
 * Partner states the debug menu can switch on and off; held in memory only, DebugPartnerManager
 * mirrors them from its stored settings.
 */
public enum DebugPartnerFeatures {
    Campaign,
    Grace;

    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
