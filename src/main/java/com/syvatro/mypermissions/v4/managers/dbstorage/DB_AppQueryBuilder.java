/*
 * Builds the SQL for reading apps joined to their accounts; callers turn on filters and orderings
 * through chained setters, then call buildQuery. A filter field left null, false or non-positive
 * adds nothing. Each one that is set appends a condition, ANDed with the others, and pushes its
 * bound argument in the same order as its ? placeholder. buildQuery then hands the where clause,
 * arguments, select columns, join and ordering to the QueryBuilder base, whose buildQuery produces
 * the final string. The given table is aliased _A and accounts is aliased _B, and both the default
 * columns and several conditions refer to these aliases.
 */
package com.syvatro.mypermissions.v4.managers.dbstorage;

import com.syvatro.core.managers.storage.QueryBuilder;
import com.syvatro.mypermissions.consts.PermissionsCategoryType;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.managers.dbstorage.interfaces.AccountsTable;
import com.syvatro.mypermissions.v4.managers.dbstorage.interfaces.AppsTable;

import java.util.ArrayList;

public final class DB_AppQueryBuilder extends QueryBuilder implements AppsTable, AccountsTable
{
    DB_Account[] accounts;
    ServiceType[] services;
    PermissionsCategoryType[] permissionsCategoryTypes;
    /**
     * Boxed, so null means no filter on login state, while false selects rows whose account is
     * logged out.
     */
    Boolean isLoggedIn;
    /**
     * Null until setIsTrusted is called. The setter takes a primitive, so once it has been called
     * this filter is on for either true or false.
     */
    Boolean isTrusted;
    boolean hasNewPermissions;
    boolean orderByRiskFactor;
    boolean orderByNewestFirst;
    /**
     * The default projection is every app column plus some account columns from the joined _B row,
     * and setSelectColumns replaces the whole list.
     */
    String[] selectColumns = {"_A.*", "_B.service_key", "_B.user_id", "_B.user_icon_db_id", "_B.is_logged_in"};
    /**
     * A value of zero or below, including the -1 default, disables these recency filters. A
     * positive value is a span of milliseconds looked back from now.
     */
    private long installedInterval = -1;
    private long newPermissionsInterval = -1;

    public DB_AppQueryBuilder setAccounts(DB_Account[] accounts)
    {
        this.accounts = accounts;
        return this;
    }

    public DB_AppQueryBuilder setServices(ServiceType... services)
    {
        this.services = services;
        return this;
    }

    public DB_AppQueryBuilder setPermissionsCategoryTypes(PermissionsCategoryType... permissionsCategoryTypes)
    {
        this.permissionsCategoryTypes = permissionsCategoryTypes;
        return this;
    }

    public DB_AppQueryBuilder setIsLoggedIn(Boolean isLoggedIn)
    {
        this.isLoggedIn = isLoggedIn;
        return this;
    }

    public DB_AppQueryBuilder setIsTrusted(boolean isTrusted)
    {
        this.isTrusted = isTrusted;
        return this;
    }

    public DB_AppQueryBuilder setHasNewPermissions(boolean hasNewPermissions)
    {
        this.hasNewPermissions = hasNewPermissions;
        return this;
    }

    public DB_AppQueryBuilder orderByNormalizedRiskFactor(boolean orderByRiskFactor)
    {
        this.orderByRiskFactor = orderByRiskFactor;
        return this;
    }

    public DB_AppQueryBuilder setInstalledInterval(long installedInterval)
    {
        this.installedInterval = installedInterval;
        return this;
    }

    public DB_AppQueryBuilder setNewPermissionsInterval(long newPermissionsInterval)
    {
        this.newPermissionsInterval = newPermissionsInterval;
        return this;
    }

    public DB_AppQueryBuilder orderByNewestFirst(boolean orderByNewestFirst)
    {
        this.orderByNewestFirst = orderByNewestFirst;
        return this;
    }

    public DB_AppQueryBuilder setSelectColumns(String... selectColumns)
    {
        this.selectColumns = selectColumns;
        return this;
    }

    @Override
    public String buildQuery(String tableName, boolean distinct)
    {
        StringBuilder whereClause = new StringBuilder();
        ArrayList<Object> whereClauseArgs = new ArrayList<>();

        // Placeholder order must match whereClauseArgs order, so each condition that has a ? adds
        // its argument right after its text is appended.
        if (services != null)
        {
            addWhereClause(whereClause, "_B.service_key IN (?)");
            whereClauseArgs.add(V4_StorageManager.getServicesAsParams(services));
        }

        if (accounts != null)
        {
            addWhereClause(whereClause, "account_id IN (?)");
            whereClauseArgs.add(V4_StorageManager.getAccountsQuery(accounts));
        }

        // V4_StorageManager returns the category clause complete, and it binds no arguments.
        if (permissionsCategoryTypes != null)
        {
            String categoriesClause = V4_StorageManager.getCategoriesWhereClause(permissionsCategoryTypes);
            addWhereClause(whereClause, categoriesClause);
        }

        if (isTrusted != null)
        {
            addWhereClause(whereClause, "is_trusted=?");
            whereClauseArgs.add(isTrusted ? 1 : 0);
        }

        if (hasNewPermissions)
        {
            addWhereClause(whereClause, "new_permissions IS NOT NULL");
        }

        if (newPermissionsInterval > 0)
        {
            // strftime('%s','now') gives the current Unix time in seconds, and multiplying by 1000
            // matches the millisecond timestamps. With an interval of 86400000, only rows whose
            // new_permissions_timestamp falls within the last day pass.
            addWhereClause(whereClause, "new_permissions_timestamp > (strftime('%s','now')*1000 - ?)"); //timestamp bigger than the time passed
            whereClauseArgs.add(newPermissionsInterval);
        }

        if (installedInterval > 0)
        {
            addWhereClause(whereClause, "installed_timestamp > (strftime('%s','now')*1000 - ?)"); //timestamp bigger than the time passed
            whereClauseArgs.add(installedInterval);
        }

        if (isLoggedIn != null)
        {
            addWhereClause(whereClause, "_B.is_logged_in=?");
            whereClauseArgs.add(isLoggedIn ? 1 : 0);
        }

        setWhereClause(whereClause.toString());
        setWhereClauseArgs(whereClauseArgs.toArray());
        setSelectColumnsClause(selectColumns);
        // The LEFT JOIN keeps apps whose account_id matches no account row, with their _B columns
        // NULL.
        setJoinClause("_A LEFT JOIN accounts _B on _A.account_id= _B._id");


        // Each enabled ordering calls setOrderByClause in turn: new-permission time, then risk
        // level, then install time. When several are enabled, the base class receives them in that
        // sequence.
        if (hasNewPermissions)
        {
            setOrderByClause(" ORDER BY new_permissions_timestamp DESC");
        }

        if (orderByRiskFactor)
        {
            setOrderByClause(" ORDER BY mp_risk_level DESC");
        }

        if (orderByNewestFirst)
        {
            setOrderByClause(" ORDER BY installed_timestamp DESC");
        }

        return super.buildQuery(tableName, distinct);
    }


    /**
     * Joins conditions with AND, and the first condition gets no prefix. A builder with no filters
     * set leaves the where clause empty.
     */
    private void addWhereClause(StringBuilder whereClause, String want)
    {
        if (whereClause.length() > 0)
        {
            whereClause.append(" AND ");
        }

        whereClause.append(want);
    }

}
