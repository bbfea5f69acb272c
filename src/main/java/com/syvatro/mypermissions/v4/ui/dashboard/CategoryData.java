/*
 * Builds and holds a storage cursor model of apps filtered by an optional permissions category and
 * an optional service, with the logged-in flag set true and the trusted flag set false. Callers
 * then refresh it, count its rows and register listeners through this wrapper instead of touching
 * the query.
 */
package com.syvatro.mypermissions.v4.ui.dashboard;

import com.syvatro.core.managers.storage.CursorDataModel;
import com.syvatro.core.managers.storage.IDataModelListener;
import com.syvatro.mypermissions.consts.PermissionsCategoryType;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_AppQueryBuilder;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;

public class CategoryData {

    //region Fields

    private final CursorDataModel<DB_App> appsByCategory;
    private PermissionsCategoryType type;

    //endregion

    //region Creating

    public CategoryData(V4_StorageManager storage, ServiceType serviceType, PermissionsCategoryType categoryType) {
        final DB_AppQueryBuilder qb = new DB_AppQueryBuilder();
        // A null category or service leaves that filter unset on the builder, and only the two
        // flag filters are always applied.
        if (categoryType != null) {
            qb.setPermissionsCategoryTypes(categoryType);
        }
        if (serviceType != null) {
            qb.setServices(serviceType);
        }
        qb.setIsLoggedIn(true);
        qb.setIsTrusted(false);
        appsByCategory = storage.getAppsCursorModel(qb);
        type = categoryType;
    }

    //endregion

    //region Model

    public void refreshModel() {
        appsByCategory.refresh();
    }

    /**
     * Package-private, so only dashboard classes can reach the raw model.
     */
    final CursorDataModel<DB_App> getCursorDataModel() {
        return appsByCategory;
    }

    public int getAppsCount() {
        return appsByCategory.getCount();
    }

    public PermissionsCategoryType getCategoryType() {
        return type;
    }

    /**
     * Calls addListener, so each call adds a listener and does not replace an earlier one.
     */
    public void setDataModelListener(IDataModelListener listener) {
        appsByCategory.addListener(listener);
    }

    //endregion

}
