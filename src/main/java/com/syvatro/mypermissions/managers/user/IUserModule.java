/*
 * Contract for a backend that records one user's activity. init resolves the user id, and the
 * other calls report pings, app install, uninstall, trust and distrust events, and device data
 * carried in the plain UserData holder.
 */
package com.syvatro.mypermissions.managers.user;

/**
 * An interface for all different modules (such as a parse DB).
 *
 */
public interface IUserModule {

    String init(String userId);

    void ping();

    void sendAppInstall(String service, String app, double riskLevel);

    void sendAppUninstall(String service, String app, boolean triggeredInApp);

    void sendAppTrust(String service, String app);

    void sendAppDistrust(String service, String app);

    void sendUserData(UserData ud);


    public class UserData {
        public String city;
        public String country;
        public String osVersion;
        public String model;
        public String os;
        public String appVersion;
    }
}
