/*
 * App flavours chosen by a string key, each answering a few behaviour questions. Amazon and
 * OldFlow report every service as Unlocked, while ShareMonetization passes the caller's current
 * state through unchanged. All three report email as verified. Only ShareMonetization shows the
 * beta thank-you screen, and only Amazon turns off upgrades; the others keep the default of true.
 */
package com.syvatro.mypermissions.core;

import com.syvatro.mypermissions.managers.socialService.ServiceState;
import com.syvatro.mypermissions.managers.socialService.SocialService;

public enum ApplicationType {
    Amazon("amazon") {
        @Override
        public ServiceState getServiceState(SocialService service, ServiceState currentValue) {
            return ServiceState.Unlocked;
        }

        @Override
        public boolean isEmailVerified(boolean currentValue) {
            return true;
        }

        @Override
        public boolean showThanksForBeenBetaScreen() {
            return false;
        }

        @Override
        public boolean isUpgradeEnabled() {
            return false;
        }
    },
    OldFlow("old_flow") {
        @Override
        public ServiceState getServiceState(SocialService service, ServiceState currentValue) {
            return ServiceState.Unlocked;
        }

        @Override
        public boolean isEmailVerified(boolean currentValue) {
            return true;
        }

        @Override
        public boolean showThanksForBeenBetaScreen() {
            return false;
        }


    },
    ShareMonetization("share_monitization") {
        @Override
        public ServiceState getServiceState(SocialService service, ServiceState currentValue) {
            return currentValue;
        }

        @Override
        public boolean isEmailVerified(boolean currentValue) {
            return true;
        }

        @Override
        public boolean showThanksForBeenBetaScreen() {
            return true;
        }
    };
    private final String key;

    ApplicationType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public abstract ServiceState getServiceState(SocialService service, ServiceState currentValue);

    public abstract boolean showThanksForBeenBetaScreen();

    public abstract boolean isEmailVerified(boolean currentValue);

    /**
     * Default for constants that don't override it; in this enum only Amazon does.
     */
    public boolean isUpgradeEnabled(){
        return true;
    }

    /**
     * Keys are matched case-sensitively and must equal the strings given to the constants exactly
     * as written.
     */
    public static ApplicationType getApplicationType(String appType) {
        for(ApplicationType applicationType : values()){
            if(applicationType.key.equals(appType))
                return applicationType;
        }
        // Unknown keys fall back to OldFlow, and so does null, because key.equals(null) is false.
        return OldFlow;
    }
}
