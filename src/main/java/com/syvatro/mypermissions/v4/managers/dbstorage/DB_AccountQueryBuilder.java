/*
 * Builds an account query whose WHERE clause holds only the filters that were set, joined with
 * AND, and then delegates to QueryBuilder. The filters use boxed types so that null can mean
 * unset. For example, setIsLoggedIn(true) and setHasScanned(false) give "is_logged_in=? AND
 * has_scanned=?" with arguments [1, 0].
 */
package com.syvatro.mypermissions.v4.managers.dbstorage;

import com.syvatro.core.managers.storage.QueryBuilder;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.managers.dbstorage.interfaces.AccountsTable;
import com.syvatro.mypermissions.v4.managers.dbstorage.interfaces.AppsTable;

import java.util.ArrayList;

public final class DB_AccountQueryBuilder extends QueryBuilder implements AppsTable, AccountsTable
{
    /**
     * null means no filter on that column; each setter returns this so calls can be chained.
     */
    ServiceType[] services;
    Boolean isLoggedIn;
    Boolean hasScanned;

    public DB_AccountQueryBuilder setServices(final ServiceType... services)
    {
        this.services = services;
        return this;
    }

    public DB_AccountQueryBuilder setIsLoggedIn(boolean isLoggedIn)
    {
        this.isLoggedIn = isLoggedIn;
        return this;
    }

    public DB_AccountQueryBuilder setHasScanned(boolean hasScanned)
    {
        this.hasScanned = hasScanned;
        return this;
    }

    @Override
    public String buildQuery(String args, boolean deepFetch)
    {

        final StringBuilder whereClause = new StringBuilder();
        final ArrayList<Object> params = new ArrayList<Object>();

        if (services != null)
        {
            // A single placeholder stands for the whole IN list, so the list is passed as one
            // argument built by getServicesAsParams.
            addWhereClause(whereClause, "service_key IN (?)");
            params.add(V4_StorageManager.getServicesAsParams(services));
        }
        if (isLoggedIn != null)
        {
            addWhereClause(whereClause, "is_logged_in=?");
            // Booleans are compared as 1 and 0, the same encoding DB_AccountsConverter stores.
            params.add(this.isLoggedIn ? 1 : 0);
        }
        if (this.hasScanned != null)
        {
            addWhereClause(whereClause, "has_scanned=?");
            params.add(this.hasScanned ? 1 : 0);
        }


        // Clause and arguments are set on each build, so filters changed between builds take
        // effect on the next buildQuery.
        setWhereClause(whereClause.toString());
        setWhereClauseArgs(params.toArray());

        return super.buildQuery(args, deepFetch);
    }

    /**
     * Adds " AND " only once the clause already holds a condition, so the first filter starts the
     * clause bare.
     */
    private void addWhereClause(StringBuilder query, String andClause)
    {
        if (query.length() > 0)
        {
            query.append(" AND ");

        }
        query.append(andClause);

    }
}
