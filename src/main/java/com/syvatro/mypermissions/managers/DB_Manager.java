/*
 * Holds the database handler for social apps and forwards add, remove and reset calls to it. init
 * creates the handler over the Apps table and links it to the social networks manager, so init
 * must run before any of those calls.
 */
package com.syvatro.mypermissions.managers;

import com.syvatro.core.BaseManager;
import com.syvatro.mypermissions.database.SocialAppsDB_Handler;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean;
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;

public final class DB_Manager extends BaseManager {

    private SocialAppsDB_Handler socialAppAlertDB_Handler;

    @Override
    protected void init() {
        socialAppAlertDB_Handler = new SocialAppsDB_Handler(application, DataTables.Apps);
        socialAppAlertDB_Handler.setSocialManager(getManager(SocialNetworksManager.class));
    }

    public final SocialAppsDB_Handler getSocialAppAlertDB_Handler() {
        return socialAppAlertDB_Handler;
    }

    public final void addSocialApp(SocialAppBean bean) {
        socialAppAlertDB_Handler.addSocialApp(bean);
    }

    public final void removeSocialApp(String appId) {
        socialAppAlertDB_Handler.deleteSocialAppByAppId(appId);
    }

    public void clearCache() {
        // Drops the table and then creates it empty, so every stored app is removed while the
        // table stays usable.
        socialAppAlertDB_Handler.deleteTable();
        socialAppAlertDB_Handler.createEmptyTable();
    }

    /**
     * Each constant pairs a scheme name with a table name. The setters change these values on the
     * shared constant, so every later user sees the new values.
     */
    public enum DataTables {
        Alert("SocialApps", "Alerts"),
        Apps("SocialApps", "Apps");

        private String scheme;
        private String tableName;

        DataTables(String name, String tableName) {
            this.scheme = name;
            this.tableName = tableName;
        }

        public final String getScheme() {
            return scheme;
        }

        public final void setScheme(String scheme) {
            this.scheme = scheme;
        }

        public final String getTableName() {
            return tableName;
        }

        public final void setTableName(String tableName) {
            this.tableName = tableName;
        }
    }

}
