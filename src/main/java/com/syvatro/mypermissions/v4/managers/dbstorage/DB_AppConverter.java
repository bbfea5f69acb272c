/*
 * Translates DB_App objects to and from rows of the apps table. getValues flattens an app into
 * ContentValues for an insert or update, and map rebuilds an app from the current Cursor row.
 * Scalar fields map one to one to columns. The permissions map, the new-permission list,
 * alternative apps and alternative triggers are stored as JSON text through the shared Gson
 * instance from MiniCyBuilder. getValues also derives a permissions_category bitmask from the
 * permission names, so queries can filter by category without parsing JSON, and map reads columns
 * that may be absent through the DB_ObjectConverter helpers with -1 defaults.
 */
package com.syvatro.mypermissions.v4.managers.dbstorage;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.reflect.TypeToken;
import com.syvatro.core.managers.storage.DBTypeHandler;
import com.syvatro.core.ui.MiniCyBuilder;
import com.syvatro.mypermissions.consts.PermissionsCategoryType;
import com.syvatro.mypermissions.v4.managers.dbstorage.interfaces.AppsTable;

import java.util.HashMap;

public class DB_AppConverter extends DB_ObjectConverter implements DBTypeHandler<DB_App>, AppsTable
{
    /**
     * Gson needs this reified type to rebuild the generic HashMap<String, String[]> in map,
     * because a plain HashMap.class would not carry the String[] value type.
     */
    java.lang.reflect.Type permissionsType = new TypeToken<HashMap<String, String[]>>()
    {
    }.getType();

    @Override
    public ContentValues getValues(DB_App app)
    {
        ContentValues values = new ContentValues();


        values.put("account_id", app.getAccountDbId());
        values.put("icon_id", app.getIconDbId());
        values.put("app_id", app.getAppId());
        values.put("app_name", app.getName());
        values.put("version", app.getVersion());
        values.put("updated_entry_at", app.getUpdatedEntryAt());
        // Stored as 1 or 0, and map turns it back into a boolean by testing for exactly 1.
        values.put("system_app", app.isSystemApp() ? 1 : 0);
        values.put("store_rating", app.getStoreRating());
        values.put("store_description", app.getStoreDescription());
        values.put("store_category", app.getStoreCategory());
        values.put("is_trusted", app.isTrusted());
        values.put("installed_timestamp", app.getInstalledTimestamp());
        values.put("notification_id", app.getNotificationSystemId());
        values.put("mp_risk_level", app.getNormalizedRiskLevel());

        HashMap<String, String[]> permissions = app.getPermissions();

        // An empty map puts no permissions key at all, so the column is not written. On the way
        // back, map skips parsing when it reads null or empty text.
        if (permissions.size() > 0)
        {
            values.put("permissions", MiniCyBuilder.getInstance().getGson().toJson(permissions));
        }

        // One bit is ORed in per permission. For example, permissions in categories with bit ids 0
        // and 3 give 1 | 8 = 9, and several permissions in one category set the same bit only
        // once. With no permissions the value stays 0 and is still written.
        long categoryValue = 0;

        for (String permName : permissions.keySet())
        {
            PermissionsCategoryType category = PermissionsCategoryType.getGroupType(permName);
            categoryValue |= (1L << category.getBitId());
        }

        values.put("permissions_category", categoryValue);

        String[] newPermissions = app.getNewPermissions();

        // A null or empty array leaves new_permissions out of the values, and DB_AppQueryBuilder's
        // hasNewPermissions filter tests that column with IS NOT NULL.
        if (newPermissions != null && newPermissions.length > 0)
        {
            values.put("new_permissions", MiniCyBuilder.getInstance().getGson().toJson(newPermissions));
        }

        values.put("new_permissions_timestamp", app.getNewPermissionsTimestamp());

        DB_App.AlternativeApp[] alternativeApps = app.getAlternativeApps();

        if (alternativeApps.length != 0)
        {
            values.put("alternative_apps", MiniCyBuilder.getInstance().getGson().toJson(alternativeApps));
        }

        String[] alternativeTriggers = app.getAlternativeTriggers();

        if (alternativeTriggers.length != 0)
        {
            values.put("alternative_triggers", MiniCyBuilder.getInstance().getGson().toJson(alternativeTriggers));
        }

        return values;
    }


    @Override
    public DB_App map(Cursor cursor)
    {
        // Columns are looked up by name, so the projection may order them freely. Columns read
        // with cursor.getColumnIndex directly must be present in the cursor, while those read
        // through the helpers fall back to -1.
        DB_App app = new DB_App();
        app.setDbId(cursor.getLong(cursor.getColumnIndex("_id")));
        app.setAccountDbId(cursor.getLong(cursor.getColumnIndex("account_id")));
        app.setIconDbId(cursor.getLong(cursor.getColumnIndex("icon_id")));

        app.setAppId(cursor.getString(cursor.getColumnIndex("app_id")));
        app.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
        app.setName(cursor.getString(cursor.getColumnIndex("app_name")));
        app.setUpdatedEntryAt(cursor.getLong(cursor.getColumnIndex("updated_entry_at")));
        app.setSystemApp(cursor.getInt(cursor.getColumnIndex("system_app")) == 1);
        app.setTrusted(cursor.getInt(cursor.getColumnIndex("is_trusted")) == 1);

        app.setStoreCategory(cursor.getString(cursor.getColumnIndex("store_category")));
        app.setStoreDescription(cursor.getString(cursor.getColumnIndex("store_description")));
        app.setStoreRating(cursor.getFloat(cursor.getColumnIndex("store_rating")));

        // -1 stands for a column the cursor does not have, the same value DB_Notification uses for
        // an unassigned id.
        app.setNotificationSystemId(getInt(cursor, "notification_id", -1));

        app.setNormalizedRiskLevel(getFloat(cursor, "mp_risk_level", -1));
        app.setInstalledTimestamp(getLong(cursor, "installed_timestamp", -1));

        String permissionsString = cursor.getString(cursor.getColumnIndex("permissions"));

        if (permissionsString != null && permissionsString.length() != 0)
        {
            // A parse failure sets an empty map instead of failing the whole row. Null or empty
            // text skips this block and leaves the permissions at DB_App's own default.
            try
            {
                HashMap<String, String[]> permissions = MiniCyBuilder.getInstance().getGson().fromJson(permissionsString, permissionsType);
                app.setPermissions(permissions);
            }
            catch (Exception ex)
            {
                app.setPermissions(new HashMap<String, String[]>());
            }
        }


        String newPermissionsString = cursor.getString(cursor.getColumnIndex("new_permissions"));

        if (newPermissionsString != null && newPermissionsString.length() != 0)
        {
            String[] newPermissions = MiniCyBuilder.getInstance().getGson().fromJson(newPermissionsString, String[].class);
            app.setNewPermissions(newPermissions);
        }

        app.setNewPermissionsTimestamp(getLong(cursor, "new_permissions_timestamp", -1));

        String alternativeTriggersString = cursor.getString(cursor.getColumnIndex("alternative_triggers"));

        if (alternativeTriggersString != null && alternativeTriggersString.length() != 0)
        {
            app.setAlternativeTriggers(MiniCyBuilder.getInstance().getGson().fromJson(alternativeTriggersString, String[].class));
        }

        String alternativeAppsString = cursor.getString(cursor.getColumnIndex("alternative_apps"));

        if (alternativeAppsString != null && alternativeAppsString.length() != 0)
        {
            // The AlternativeApp entries are rebuilt by Gson from the JSON array that getValues
            // wrote.
            app.setAlternativeApps(MiniCyBuilder.getInstance().getGson().fromJson(alternativeAppsString, DB_App.AlternativeApp[].class));
        }

        return app;
    }


}
