/*
 * Keeps the app's SQLite store of apps, accounts, icons and notifications. Each table sits behind
 * a DBMemCache that holds one object per row id, so reads of the same row return the same
 * instance. Writes look for an existing row by a natural key. If one is found, the new values are
 * merged into the cached object and that row is updated; otherwise a new row is inserted and
 * cached under its new id. Writes must run off the main thread, so trust changes and trigger edits
 * are posted to a background handler. init must run first: it gets that handler and opens the
 * database, and DBHelper builds each table from its Updates map.
 */
package com.syvatro.mypermissions.v4.managers.dbstorage;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import com.syvatro.core.exceptions.BadImplementationException;
import com.syvatro.core.interfaces.Function;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.managers.ThreadsManager;
import com.syvatro.core.managers.storage.CursorDataModel;
import com.syvatro.core.managers.storage.DBTypeHandler;
import com.syvatro.core.managers.storage.QueryBuilder;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.core.utils.Log;
import com.syvatro.core.utils.Tools;
import com.syvatro.mypermissions.consts.ApplicationType;
import com.syvatro.mypermissions.consts.PermissionsCategoryType;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.scriptExecuter.JS_Account;
import com.syvatro.mypermissions.managers.scriptExecuter.JS_App;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.managers.user.UserManager;
import com.syvatro.mypermissions.v4.managers.dbstorage.interfaces.AccountsTable;
import com.syvatro.mypermissions.v4.managers.dbstorage.interfaces.AppsTable;
import com.syvatro.mypermissions.v4.managers.dbstorage.interfaces.IconsTable;
import com.syvatro.mypermissions.v4.managers.dbstorage.interfaces.NotificationTable;
import com.syvatro.mypermissions.v4.managers.dbstorage.interfaces.StorageInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Acts as a manager and as the StorageInterface entry point. Callers work through its typed
 * methods, while raw SQL and caching stay inside the DBMemCache instances it owns.
 */
public class V4_StorageManager extends BaseManager implements StorageInterface
{
    public static final boolean Debug = false;


    /* - - - - - - - Table Configurations - - - - - - - */

    public static interface IDBMemCache
    {
        /**
         * Creates the table from its version 0 statements.
         */
        public void createTable();

        /**
         * Empties the table but keeps its schema.
         */
        public void deleteAll();

        /**
         * Removes the table itself along with its rows.
         */
        public void dropTable();
    }



    private final static String DATABASE_NAME = "new-mypermissions.db";
    /**
     * Passed to SQLiteOpenHelper. When the file on disk holds a lower number, raising this makes
     * DBHelper.onUpgrade run the newer Updates entries.
     */
    private final static int DATABASE_VERSION = 6;
    /**
     * Passed to rawQuery as an empty selection-argument list.
     */
    private static final String[] EmptyStringArray = new String[]{};
    /**
     * Set in init. Every method that posts work needs init to have run first, or posting fails on
     * a null handler.
     */
    private Handler backgroundHandler;

    private V4_StorageManager()
    {
    }

    /* - - - - - - - Table Managers - - - - - - - */


    public final DBMemCache[] debug_getAllCaches(){return caches;}
    public final Handler debug_getBackgroundHandler(){return backgroundHandler;}

    @Override
    public void init()
    {
        // The handler must exist before the database opens, because the cursor models and posted
        // writes use it.
        backgroundHandler = getManager(ThreadsManager.class).getDefaultHandler("DataStorageManager-" + getClass().getSimpleName());


        DBHelper helper = new DBHelper(getApplication());

        // These statements are only logged. The schema actually applied comes from each table's
        // Updates map through DBHelper.
        logDebug("CREATE TABLE IF NOT EXISTS apps(_id INTEGER PRIMARY KEY,account_id INTEGER(8),icon_id INTEGER(8),app_id TEXT,app_name TEXT,version INTEGER(8),is_trusted INTEGER(1),permissions TEXT,new_permissions TEXT,new_permissions_timestamp INTEGER(8),permissions_category INTEGER(8),alternative_apps TEXT,mp_risk_sort REAL,mp_risk_level REAL,system_app INTEGER(1),store_category TEXT,store_description TEXT,alternative_triggers TEXT,store_rating REAL,installed_timestamp INTEGER(8),updated_entry_at INTEGER(8),notification_id INTEGER(8), UNIQUE(account_id,app_id))");
        logDebug("CREATE TABLE IF NOT EXISTS accounts(_id INTEGER PRIMARY KEY,nice_name TEXT,has_scanned INTEGER(1),is_logged_in INTEGER(1),service_key TEXT,user_id TEXT,user_icon_db_id INTEGER(8),updated_at INTEGER(8),last_permissions_scanned INTEGER(8),notification_db_id INTEGER(8), UNIQUE(service_key,user_id))");
        // Opening the database can call DBHelper.onCreate or onUpgrade, which walk the caches
        // array. This works because instance initialisers have already filled that array.
        db = helper.getWritableDatabase();
    }

    /* - - - - - - - DB Storage - - - - - - - */

    private SQLiteDatabase db;

    /**
     * Runs whenever an app is cached. It attaches the linked account and icon so that callers get
     * an app with its references filled in.
     */
    private Processor<DB_App> postAppProcessing = new Processor<DB_App>()
    {
        @Override
        public void process(DB_App item)
        {
            setAccount(item);
            setIcon(item);
        }

        // An account that is already set is left alone. A missing row (null lookup) also leaves
        // the field unset rather than failing.
        private void setAccount(DB_App item)
        {
            if (item.getAccount() != null)
            {
                return;
            }
            DB_Account accountById = getAccount(item.getAccountDbId());
            if (accountById == null)
            {
                return;
            }
            item.setAccount(accountById);
        }

        // Same rule as setAccount: the icon is looked up by the stored icon id only while the
        // field is empty.
        private void setIcon(DB_App item)
        {
            if (item.getIcon() != null)
            {
                return;
            }
            DB_Icon iconById = getIcon(item.getIconDbId());
            if (iconById == null)
            {
                return;
            }
            item.setIcon(iconById);
        }
    };

    /**
     * Runs whenever an account is cached, filling in its icon and notification from their own
     * caches.
     */
    private Processor<DB_Account> postAccountProcessing = new Processor<DB_Account>()
    {
        @Override
        public void process(DB_Account item)
        {
            addIcon(item);
            addNotification(item);
        }

        // An attached notification is kept as is. Otherwise it is looked up by the stored
        // notification id, and the field stays null if there is no row.
        private void addNotification(DB_Account item)
        {
            if (item.getNotification() != null)
            {
                return;
            }
            DB_Notification notification = getNotificationById(item.getNotificationId());
            if (notification == null)
            {
                return;
            }
            item.setNotification(notification);
        }

        // Fills the icon only when it is missing and a row exists for the stored icon id.
        private void addIcon(DB_Account item)
        {
            if (item.getIcon() != null)
            {
                return;
            }
            DB_Icon iconById = getIcon(item.getIconDbId());
            if (iconById == null)
            {
                return;
            }
            item.setIcon(iconById);
        }
    };

    private final DBMemCache<DB_App> appsCache;
    {
        // The apps table pairs its converter with postAppProcessing. That field is declared above,
        // so it is already set when this initialiser runs.
        appsCache = new DBMemCache<>(DB_App.class, "apps", AppsTable.Updates, new DB_AppConverter(), postAppProcessing);
    }

    private final DBMemCache<DB_Account> accountsCache;
    {
        accountsCache = new DBMemCache<>(DB_Account.class, "accounts", AccountsTable.Updates, new DB_AccountsConverter(), postAccountProcessing);
    }

    private final DBMemCache<DB_Icon> iconsCache;
    {
        // Icons and notifications have no post-processing, because they hold no links to resolve.
        iconsCache = new DBMemCache<>(DB_Icon.class, "icons", IconsTable.Updates, new DB_IconConverter());
    }

    private final DBMemCache<DB_Notification> notificationsCache;
    {
        notificationsCache = new DBMemCache<>(DB_Notification.class, "notifications", NotificationTable.Updates, new DB_NotificationConverter());
    }

    /**
     * Declared after the four initialiser blocks, so the array captures non-null caches. The order
     * apps, accounts, icons, notifications is the order used by upgrade, drop and delete-all.
     */
    private final DBMemCache[] caches = {appsCache, accountsCache, iconsCache, notificationsCache};



    /* - - - - - - - Query Constructions - - - - - - - */

    static String[] getServicesAsParams(ServiceType[] services)
    {
        // Turns each service into its key string, one for one, for use as query parameters.
        return Tools.map(String.class, new Function<ServiceType, String>()
        {
            @Override
            public String map(ServiceType item)
            {
                return item.getKey();
            }
        }, services);
    }

    static String getCategoriesWhereClause(PermissionsCategoryType[] categories)
    {
        // Each category replaces both placeholders with its bit mask. For example, bitId 3 gives
        // (permissions_category & 8) == 8.
        final String whereClause = "(permissions_category & ?) == ?";
        // Categories are joined with "or", so a row matches when it has any one of the bits. Bits
        // 0 and 3 give ((permissions_category & 1) == 1 or (permissions_category & 8) == 8).
        String condition = Tools.join(new Function<PermissionsCategoryType, String>()
        {
            @Override
            public String map(PermissionsCategoryType item)
            {
                return whereClause.replaceAll("\\?", "" + (1L << item.getBitId()));
            }
        }, " or ", categories);
        return "(" + condition + ")";
    }

    static Long[] getAccountsQuery(DB_Account[] accounts)
    {
        // Returns the row ids of the given accounts in the same order, for an IN clause.
        return Tools.map(Long.class, new Function<DB_Account, Long>()
        {
            @Override
            public Long map(DB_Account item)
            {
                return item.getDbId();
            }
        }, accounts);
    }

    /* - - - - - - - Insert/Update - - - - - - - */

    public final DB_Account insertOrUpdateAccount(JS_Account account)
    {
        // The icon starts as an empty DB_Icon. insertOrUpdateAccount(QueryBuilder, ...) stores
        // icons only when isValid holds, so an empty one may never be written.
        DB_Icon icon = new DB_Icon();
        if (account.getIconUrl() != null)
        {
            icon = new DB_Icon(account.getIconUrl());
        }
        // The lookup uses the original user id. The user id is then replaced with the current one,
        // so an account whose id changed still maps onto its old row.
        DB_Account dbAccount = getAccount(account.getOriginalUserId(), account.getServiceKey());

        if (dbAccount == null)
        {
            dbAccount = new DB_Account(account, icon);
        }
        dbAccount.setUserId(account.getUserId());

        // A stored account carries a real row id and is matched by _id, so its changed user_id
        // cannot break the match. A new account (id -1) is matched by user_id and service_key
        // instead.
        if(dbAccount.getDbId() != -1)
        {
            return insertOrUpdateAccountById(dbAccount)[0];
        }
        return insertOrUpdateAccountByValues(dbAccount)[0];
    }

    public DB_Account[] insertOrUpdateAccountByValues(DB_Account... accounts){
         // The key values are the user id and the service key, in the order of the placeholders in
         // the clause below.
         Function<DB_Account,String[]> convertAccountToWhereClause = new Function<DB_Account, String[]>()
        {
            @Override
            public String[] map(DB_Account item)
            {
                return new String[]{item.getUserId() + "", item.getServiceKey()};
            }
        };
       return insertOrUpdateAccount(new QueryBuilder().setWhereClause("user_id=? and service_key IN (?)"),convertAccountToWhereClause,accounts);
    }
    public DB_Account[] insertOrUpdateAccountById(DB_Account... accounts){
        // Matches by row id alone. The account must already have a row id for this to find
        // anything.
        Function<DB_Account,String[]> convertAccountToWhereClause = new Function<DB_Account, String[]>()
        {
            @Override
            public String[] map(DB_Account item)
            {
                return new String[]{item.getDbId() + ""};
            }
        };
        return insertOrUpdateAccount(new QueryBuilder().setWhereClause("_id IN (?)"),convertAccountToWhereClause,accounts);
    }

    /**
     * The notification and a valid icon are stored before the account, so the account refers to
     * stored children. Each child write is its own insertOrUpdate call, so all of this must run
     * off the main thread. The returned array holds the stored instances, which may differ from
     * the arguments.
     */
    public DB_Account[] insertOrUpdateAccount(QueryBuilder whereClause, Function<DB_Account, String[]> their_where_method, DB_Account... accounts)
    {
        for (DB_Account account : accounts)
        {
            // Every account in the batch gets the same kind of fresh timestamp before matching. A
            // merge into an existing row therefore carries the new updated_at.
            account.setUpdatedAt(System.currentTimeMillis());

            DB_Notification notification = account.getNotification();
            if (notification != null)
            {
                // The stored notification replaces the argument, because the cache may return an
                // existing instance merged with these values.
                account.setNotification(insertOrUpdateNotifications(notification)[0]);
            }

            DB_Icon icon = account.getIcon();
            if (icon != null && icon.isValid())
            {
                account.setIcon(insertOrUpdateIcon(icon)[0]);
            }
        }
        return accountsCache.insertOrUpdate(whereClause, their_where_method, accounts);
    }

    /**
     * Synchronized, so two batches of app writes do not interleave on this manager. Each app is
     * matched by account row id plus app id, so one app id can exist once per account.
     */
    public final synchronized DB_App[] insertOrUpdateApps(DB_App... apps)
    {

        for (DB_App app : apps)
        {
            app.setUpdatedEntryAt(System.currentTimeMillis());
        }

        // Report each app install to the user manager
        for(DB_App app : apps)
        {
            // Reported for every app in the batch before the write, whether it ends as an insert
            // or an update. getService() must be non-null.
            getManager(UserManager.class).sendAppInstall(app.getService().getKey(), app.getAppId(), app.getRiskLevel());
        }


        return appsCache.insertOrUpdate(new QueryBuilder().setWhereClause("account_id IN (?) and app_id=?")
            , new Function<DB_App, String[]>()
            {
                @Override
                public String[] map(DB_App item)
                {
                    return new String[]{item.getAccountDbId() + "", item.getAppId()};
                }
            }, apps);
    }
    
    /**
     * Icons are keyed by URL. Storing the same URL twice updates one row and returns the same
     * cached instance.
     */
    public DB_Icon[] insertOrUpdateIcon(DB_Icon... icons)
    {
        for (DB_Icon icon : icons)
        {
            icon.setUpdatedAt(System.currentTimeMillis());
        }

        return iconsCache.insertOrUpdate(new QueryBuilder().setWhereClause("icon_url=?")
                , new Function<DB_Icon, String[]>()
                {
                    @Override
                    public String[] map(DB_Icon item)
                    {
                        return new String[]{item.getIconUrl()};
                    }
                }, icons);
    }

    public DB_Notification[] insertOrUpdateNotifications(DB_Notification... notifications)
    {
        // Notifications are matched only by row id, so one without a stored id is inserted as a
        // new row.
        return notificationsCache.insertOrUpdate(new QueryBuilder().setWhereClause("_id IN (?)")
                , new Function<DB_Notification, String[]>()
                {
                    @Override
                    public String[] map(DB_Notification item)
                    {
                        return new String[]{item.getDbId() + ""};
                    }
                }, notifications);

    }

    public void trustApps(DB_App... apps)
    {
        // The flag is set and the write is queued first. The report below may therefore reach
        // UserManager before the row is written.
        setTrustState(true, apps);
        for(DB_App app : apps)
        {
            getManager(UserManager.class).sendAppTrust(app.getService().getKey(), app.getAppId());
        }
    }

    public void distrustApps(DB_App... apps)
    {
        setTrustState(false, apps);
        for(DB_App app : apps)
        {
            getManager(UserManager.class).sendAppDistrust(app.getService().getKey(), app.getAppId());
        }
    }

    /**
     * The trust flag is changed on the given objects right away. These are often the cached
     * instances, so other holders see the change at once. Only the database write waits for the
     * background thread, because insertOrUpdate rejects the main thread.
     */
    public void setTrustState(final boolean isTrusted, final DB_App[] appsToTrust)
    {
        for (DB_App app : appsToTrust)
        {
            app.setTrusted(isTrusted);
        }

        backgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                insertOrUpdateApps(appsToTrust);
            }
        });

    }

    /* - - - - - - - get App By some common value - - - - - - - */

    public DB_App getAppBy(String accountId, String serviceKey, String appId)
    {
        // With no version, any stored version of the app under that account matches.
        return getAppBy(accountId, serviceKey, appId, null);
    }

    public DB_App getAppBy(String accountId, String serviceKey, String appId, String versionId)
    {
        // getAccount returns null for an unknown user and service pair. The three-argument form
        // needs a non-null account, so this chain needs a stored account.
        return getAppBy(getAccount(accountId, serviceKey), appId, versionId);
    }

    public DB_App getAppBy(ScriptManager.DB_AppUniqueId uniqueId)
    {
        // The unique id's userId is used as the account user id in the lookup.
        return getAppBy(uniqueId.userId, uniqueId.serviceKey, uniqueId.appId, uniqueId.version);
    }

    public DB_App getAppBy(DB_Account account, String appId)
    {
        return getAppBy(account, appId, null);
    }

    /**
     * account must be non-null, since its row id is read. Only the first matching row is returned.
     * With a version, the version column must match too.
     */
    public DB_App getAppBy(DB_Account account, String appId, String versionId)
    {
        if(versionId == null)
        {
            DB_App ret =  appsCache.get(new QueryBuilder().setWhereClause("account_id IN (?) and app_id=?")
                    .setWhereClauseArgs(account.getDbId(), appId));
            return ret;
        }
        else
        {
            DB_App ret =  appsCache.get(new QueryBuilder().setWhereClause("account_id IN (?) and app_id=? and version=?")
                    .setWhereClauseArgs(account.getDbId(), appId, versionId));
            return ret;
        }
    }


    /* - - - - - - - get Apps By some common value - - - - - - - */

    public DB_App[] getAllApps()
    {
        // An empty builder selects every app row. Each row comes back as its cached instance.
        return appsCache.getAll(new QueryBuilder());
    }

    public DB_App[] getAllAppBy(DB_Account id)
    {
        // Returns all apps of one account, or a shared empty array when it has none.
        return appsCache.getAll(new QueryBuilder().setWhereClause("account_id IN (?)")
                .setWhereClauseArgs(id.getDbId()));
    }

    /* - - - - - - - Direct Remove - - - - - - - */

    public void removeAlternativeAppsFor(String appId)
    {
        // sqlEscapeString wraps the value in single quotes and doubles any inner quote. Stripping
        // the outer pair leaves text fit to splice inside a quoted LIKE pattern. For example, a'b
        // becomes 'a''b', then a''b, and the clause reads LIKE '%a''b%'.
        String query = DatabaseUtils.sqlEscapeString(appId);
        query = query.substring(1, query.length()-1);// remove extra ' from 'x'
        DB_App[] apps = appsCache.getAll(new QueryBuilder().setWhereClause("alternative_apps LIKE '%?%'".replace("?",query)));

        // LIKE matches the id anywhere in the stored text. Each returned app is passed to
        // removeAlternative and then rewritten, one write per app, off the main thread.
        for (DB_App app : apps)
        {
            app.removeAlternative(query);
            insertOrUpdateApps(app);
        }
    }

    public DB_App[] getSimilarAppTriggers(DB_App app)
    {
        QueryBuilder builder = new QueryBuilder();
        String query = DatabaseUtils.sqlEscapeString(app.getAppId());
        query = query.substring(1, query.length()-1);// remove extra ' from 'x'
        // The pattern keeps double quotes around the id, so a trigger list containing "com.x"
        // matches the whole quoted token and not just a substring of a longer id.
        builder.setWhereClause("alternative_triggers LIKE '%\"?\"%'".replace("?",query));
        return appsCache.getAll(builder);
    }

    public Cursor getProtectionCursor(ServiceType... services)
    {
        // The builder limits rows to logged-in accounts of the given services. The apps table is
        // aliased _A and joined to accounts as _B through account_id.
        DB_AppQueryBuilder args = new DB_AppQueryBuilder().setIsLoggedIn(true).setServices(services);

        // The query returns one row. If is_trusted holds 0 or 1, then 10 apps with 3 trusted give
        // allApps 10 and trustedApps 3.
        String query = args.setSelectColumns("COUNT(*) AS allApps", "SUM(is_trusted) AS trustedApps")
                .setJoinClause("_A LEFT JOIN accounts _B on _A.account_id= _B._id")
                .buildRawQuery("apps");



        // The caller owns the returned cursor and must close it.
        Cursor c = db.rawQuery(query, EmptyStringArray);
        return c;
    }

    public void getUsedServices(final Processor<ServiceType[]> processor)
    {
        // The query runs on the background handler, and the processor is called on that same
        // thread, not on the UI thread.
        backgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ServiceType[] services = getUsedServicesImpl();
                processor.process(services);
            }
        });
    }

    public void getUnusedServices(final Processor<ServiceType[]> processor)
    {
        // Chained after the used-services step, so this also runs on the background thread. The
        // unused list is computed again inside the callback.
        getUsedServices(new Processor<ServiceType[]>()
        {
            @Override
            public void process(ServiceType[] services)
            {
                ServiceType[] unusedServices = getUnusedServicesImpl();
                processor.process(unusedServices);
            }
        });
    }

    /**
     * The picker shows a service if it has no logged-in account, if any of its accounts is not
     * logged in, or if any of its accounts has not been scanned.
     */
    public void getServicesForServicePicker(final Processor<ServiceType[]> processor)
    {
        getUnusedServices(new Processor<ServiceType[]>()
        {
            @Override
            public void process(ServiceType[] unused)
            {
                ServiceType[] notLoggedIn = getNotLoggedInServicesImpl();
                ServiceType[] notScanned = getNotScannedServicesImpl();

                // The set removes services that fall into more than one group before
                // ApplicationType sorts them. The processor runs on the background thread.
                Set<ServiceType> unorderdSet = new HashSet<>(Arrays.asList(unused));
                unorderdSet.addAll(Arrays.asList(notLoggedIn));
                unorderdSet.addAll(Arrays.asList(notScanned));

                ServiceType[] sorted = ApplicationType.getSortedServices(Tools.toArray(unorderdSet, ServiceType.class));
                processor.process(sorted);
            }
        });
    }

    private ServiceType[] getUsedServicesImpl()
    {
        // A service counts as used when it has at least one logged-in account, after the filtering
        // in getServicesByQuery.
        return getServicesByQuery(new DB_AccountQueryBuilder().setIsLoggedIn(true));
    }

    private ServiceType[] getUnusedServicesImpl()
    {
        // Every supported service, minus those with a logged-in account. For example, with
        // supported A, B, C and logged-in A, the result is B and C.
        ArrayList<ServiceType> unusedServices = new ArrayList<>(Arrays.asList(ApplicationType.getType().getSupportedServices()));
        unusedServices.removeAll(Arrays.asList(getUsedServicesImpl()));
        return Tools.toArray(unusedServices, ServiceType.class);
    }

    /**
     * Sets the field directly, leaving other builder filters at their defaults.
     */
    private ServiceType[] getNotScannedServicesImpl()
    {
        DB_AccountQueryBuilder builder = new DB_AccountQueryBuilder();
        builder.hasScanned = false;
        return getServicesByQuery(builder);
    }

    private ServiceType[] getNotLoggedInServicesImpl()
    {
        DB_AccountQueryBuilder builder = new DB_AccountQueryBuilder();
        builder.isLoggedIn = false;
        return getServicesByQuery(builder);
    }

    public ServiceType[] getLoggedInServices()
    {
        DB_AccountQueryBuilder builder = new DB_AccountQueryBuilder();
        builder.isLoggedIn = true;
        return getServicesByQuery(builder);
    }

    /**
     * Reduces the matching accounts to their distinct services. Several accounts on one service
     * yield it once, and the result order comes from the HashSet.
     */
    private ServiceType[] getServicesByQuery(DB_AccountQueryBuilder builder)
    {
        DB_Account[] accounts = getAccounts(builder);

        Set<ServiceType> ret = new HashSet<>();

        for (DB_Account account : accounts)
        {
            ServiceType service = account.getService();

            // skip duplicates, and Android when the application type doesn't support it
            if(ret.contains(service) != false)
            {
                continue;
            }
            // Android is left out whenever the current application type does not support it, even
            // if such an account is stored.
            if(service == ServiceType.Android && ApplicationType.getType().isServiceSupported(ServiceType.Android) == false)
            {
                continue;
            }
            ret.add(service);
        }
        return Tools.toArray(ret, ServiceType.class);
    }

    /* - - - - - - - Get via Cursor - - - - - - - */

    public final CursorDataModel<DB_App> getAppsCursorModel(DB_AppQueryBuilder builder)
    {
        // The model reads through the apps cache, so its items are the same instances the cache
        // hands out elsewhere.
        return appsCache.getCursorDataModel(builder);
    }

    public final DB_Account[] getAccounts(DB_AccountQueryBuilder builder)
    {
        return accountsCache.getAll(builder);
    }

    /* - - - - - - - Get or null via Cursor - - - - - - - */

    public DB_Account getAccount(ScriptManager.DB_AccountUniqueId uniqueId)
    {
        return getAccount(uniqueId.userId, uniqueId.serviceKey);
    }

    /**
     * Matches an account by user id and service key. Returns null when no row matches.
     */
    public DB_Account getAccount(String userId, String serviceKey)
    {
        DB_Account account = accountsCache.get(new QueryBuilder().setWhereClause("user_id=? and service_key IN (?)")
                .setWhereClauseArgs(userId, serviceKey));

        return account;
    }

    public DB_Account getAccount(long id)
    {
        return accountsCache.get(new QueryBuilder().setWhereClause("_id IN (?)")
                .setWhereClauseArgs(id));
    }

    /**
     * Returns only the first id's app. ids must hold at least one value, or indexing the empty
     * result fails.
     */
    public final DB_App getAppBy(long... ids)
    {
        return getAppsBy(ids)[0];
    }

    /**
     * Returns every app stored with this system notification id.
     */
    public DB_App[] getAppsByNotificationSystemId(int notificationId){
        return appsCache.getAll(new QueryBuilder().setWhereClause("notification_id=?")
                .setWhereClauseArgs(notificationId));
    }

    /**
     * Each id is tried in the memory cache first and read from the table only on a miss. An id
     * with no row leaves null at its index, so the result always matches the input length.
     */
    public final DB_App[] getAppsBy(long... ids)
    {
        DB_App[] result = new DB_App[ids.length];
        for (int i = 0; i < ids.length; i++)
        {
            result[i] = appsCache.getFromCache(ids[i]);

            if (result[i] == null)
            {
                result[i] = appsCache.get(new QueryBuilder().setWhereClause("_id IN (?)")
                        .setWhereClauseArgs(ids[i]));
            }
        }
        return result;
    }



    public DB_Icon getIcon(String url)
    {
        // A null URL gives a new empty DB_Icon, never null. A URL with no row gives null.
        if (url == null)
        {
            return new DB_Icon();
        }
        return iconsCache.get(new QueryBuilder().setWhereClause("icon_url=?").setWhereClauseArgs(url));
    }

    public DB_Icon getIcon(long id)
    {
        return iconsCache.get(new QueryBuilder().setWhereClause("_id IN (?)").setWhereClauseArgs(id));
    }

    /* - - - - - - - Other Operations - - - - - - - */

    public DB_App[] insertOrUpdateApps(JS_App... apps)
    {
        // The icons are stored first, one write per app, so each new DB_App holds a stored icon.
        // The apps are then written as one batch, and all of it must be off the main thread.
        DB_App[] dbApps = new DB_App[apps.length];

        int i = 0;
        for (JS_App app : apps)
        {
            // The account must already be stored for the app to link to it. This call only reads.
            DB_Account account = getAccount(app.getUserId(), app.getServiceKey());
            DB_Icon icon = insertOrUpdateIcon(new DB_Icon(app.getIconUrl()))[0];

            dbApps[i] = new DB_App(app, account, icon);
            i++;
        }

        return insertOrUpdateApps(dbApps);
    }

    public void removeApps(DB_App... apps)
    {
        // Rows and cache entries are removed before the reports below are sent.
        appsCache.delete(apps);

        // a removal within two minutes of the last uninstall trigger is reported as an update
        long timeSinceLastUninstallTrigger = System.currentTimeMillis() - getManager(V4_PreferencesManager.class).lastUninstallTriggered.get();
        // The flag is computed once for the whole batch. For example, a trigger 90 seconds ago
        // gives 90000 < 120000, so every app here is reported as updating.
        boolean updating = timeSinceLastUninstallTrigger < 2 * 60 * 1000;

        for(DB_App app : apps)
        {
            getManager(UserManager.class).sendAppUninstall(app.getService().getKey(), app.getAppId(), updating);
        }
    }

    /**
     * Each account's apps are deleted before the account itself. Icons and notifications they
     * point to stay in their tables.
     */
    public void removeAccounts(DB_Account... accounts)
    {
        for (DB_Account account : accounts)
        {
            DB_App[] apps = getAllAppBy(account);
            appsCache.delete(apps);
            accountsCache.delete(account);
        }
    }

    final public CursorDataModel<DB_Account> getAllAccountsDataModel()
    {
        return getAllAccountsDataModel(new DB_AccountQueryBuilder());
    }

    /**
     * Reads through the accounts cache, so listed accounts are the shared cached instances, with
     * icon and notification attached.
     */
    final public CursorDataModel<DB_Account> getAllAccountsDataModel(DB_AccountQueryBuilder builder)
    {
        return accountsCache.getCursorDataModel(builder);
    }

    /**
     * Drops every table.
     */
    public void dropAllTables()
    {
        // Runs in caches order. Afterwards the cached objects are gone, and the tables do not
        // exist again until createTable or an upgrade runs.
        for (DBMemCache cacheTable : caches)
        {
            cacheTable.dropTable();
        }
    }

    /**
     * Clears rows and memory caches but keeps every table, so later writes work without recreating
     * the schema.
     */
    public void deleteAllItemsFromAllTables()
    {
        for (DBMemCache cacheTable : caches)
        {
            cacheTable.deleteAll();
        }
    }

    public void addAlternativeTrigger(final DB_App app, final String alternativeAppId)
    {

        // Both the change and the write happen on the background thread. The trigger is therefore
        // not visible on the object until that task runs.
        backgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                app.addAlternativeTrigger(alternativeAppId);
                insertOrUpdateApps(app);
            }
        });
    }

    public void setAppInstallTimeStamp(DB_App app)
    {
        // Android apps take the package manager's first install time. Other services get the
        // current time, which is when this method runs.
        if(app.getService() == ServiceType.Android)
        {
            try
            {
                // If the package is not installed, the exception is printed and the app keeps its
                // earlier timestamp.
                app.setInstalledTimestamp(getApplication().getPackageManager().getPackageInfo(app.getAppId(), 0).firstInstallTime);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            app.setInstalledTimestamp(System.currentTimeMillis());
        }
    }

    /* - - - - - - - Notification Operations - - - - - - - */

    public DB_Notification getNotificationById(long id)
    {
        // Returns null when no notification has this row id.
        return notificationsCache.get(new QueryBuilder().setWhereClause("_id IN (?)")
                .setWhereClauseArgs(id));
    }

    /**
     * Removes the row and its cache entry. Accounts still holding its id find nothing on the next
     * lookup.
     */
    public void deleteNotification(DB_Notification notification)
    {
        notificationsCache.delete(notification);
    }

    /* - - - - - - - DBMemCache imp - - - - - - - */

    public class DBMemCache<Type extends DB_Object> implements IDBMemCache
    {
        /**
         * Returns the table name so that logs and debug output can identify the cache.
         */
        @Override
        public String toString()
        {
            return tableName;
        }

        /**
         * Holds one object per row id. Because getOrCreate returns these instances, every reader
         * of a row shares one object, and edits to it are seen by all holders.
         */
        private HashMap<Long, Type> cache = new HashMap<>();
        private final Processor<Type> postProcessing;
        /**
         * A shared zero-length array returned on empty results, so callers get an empty array
         * rather than null.
         */
        private final Type[] EmptyArray;
        private final Class<Type> dbItemType;
        private final DBTypeHandler<Type> typeConverter;
        private final String tableName;
        private final Map<Integer, String[]> updates;

        private DBMemCache(Class<Type> type, String tableName, Map<Integer, String[]> updates, DBTypeHandler<Type> typeConverter)
        {
            this(type, tableName, updates, typeConverter, null);
        }

        /**
         * postProccessing may be null, in which case items are cached as they come.
         */
        private DBMemCache(Class<Type> type,String tableName, Map<Integer, String[]> updates, DBTypeHandler<Type> typeConverter, Processor<Type> postProccessing)
        {
            this.typeConverter = typeConverter;
            this.dbItemType = type;
            this.tableName = tableName;
            this.updates = updates;
            this.postProcessing = postProccessing;

            // Tools.newArray is used because the element class is only known at run time.
            this.EmptyArray = Tools.newArray(type, 0);
        }

        /**
         * Post-processing runs on every call, including re-caching after an update. The processors
         * only fill empty links, so existing ones are kept.
         */
        private void cacheItem(long id, Type item)
        {
            if (postProcessing != null)
            {
                postProcessing.process(item);
            }
            cache.put(id, item);
        }

        private void removeCacheItem(long itemId)
        {
            cache.remove(itemId);
        }

        private Type getFromCache(long id)
        {
            return cache.get(id);
        }

        /**
         * Returns the cached instance for each row in cursor order. The cursor is closed on every
         * path, including when conversion throws.
         */
        private Type[] getAll(QueryBuilder query)
        {
            Cursor cursor = getCursorByRawQuery(query);
            try
            {
                // An empty result returns EmptyArray before any row is read.
                if (cursor.getCount() == 0)
                {
                    return EmptyArray;
                }
                if (cursor.moveToFirst() == false)
                {
                    return EmptyArray;
                }

                // The array is sized from the row count, and the do-while fills one slot per row
                // starting with the first.
                Type[] result = Tools.newArray(dbItemType, cursor.getCount());
                int i = 0;
                do
                {
                    result[i++] = getOrCreate(cursor);
                } while (cursor.moveToNext());

                return result;
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }

        @SafeVarargs
        private final void delete(Type... items)
        {
            // Joins the row ids with commas. Items with ids 3 and 7 give "3,7", so the clause
            // becomes _id IN(3,7).
            String idsString = Tools.join(new Function<Type, String>()
            {
                @Override
                public String map(Type item)
                {
                    return item.getDbId() + "";
                }
            }, ",", items);

            // This text is only logged. The delete below passes the table and clause separately.
            String deleteQuery = "DELETE FROM " + tableName + " WHERE _id IN(" + idsString + ")";
            Log.d(getClass().getSimpleName(),deleteQuery);

            // ids are numeric, so they are placed in the clause directly to match each one
            db.delete(tableName,"_id IN(" + idsString + ")",null);
            // Cache entries are dropped only after the table delete has run.
            for (Type item : items)
            {
                removeCacheItem(item.getDbId());
            }
        }

        /**
         * Returns only the first row's object. Further matching rows are ignored, and null means
         * no match.
         */
        private Type get(QueryBuilder query)
        {
            Cursor cursor = null;
            try
            {
                cursor = getCursorByRawQuery(query);
                if (cursor.getCount() == 0)
                {
                    return null;
                }
                if (cursor.moveToFirst() == false)
                {
                    return null;
                }
                return getOrCreate(cursor);
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }

        /**
         * Each call builds a new model over the given query. The model converts rows through this
         * cache's getOrCreate.
         */
        public final CacheCursorDataModel getCursorDataModel(QueryBuilder query)
        {
            return new CacheCursorDataModel(query);
        }

        /**
         * Loads on backgroundHandler and delivers on the UI handler, sharing objects with the
         * owning cache.
         */
        private class CacheCursorDataModel extends CursorDataModel<Type>
        {
            /**
             * Any notified change reloads the model, on the background handler.
             */
            ContentObserver observer = new ContentObserver(backgroundHandler)
            {
                @Override
                public void onChange(boolean selfChange)
                {
                    refresh();
                }
            };

            public CacheCursorDataModel(QueryBuilder builder)
            {
                super(dbItemType, getUI_Handler(), backgroundHandler, builder);
            }

            /**
             * Rows become cached instances, so list items are the same objects that writes merge
             * into.
             */
            @Override
            protected Type convert(Cursor cursor)
            {
                return getOrCreate(cursor);
            }

            @Override
            protected Cursor getCursor(QueryBuilder builder)
            {
                return getCursorByRawQuery(builder);
            }

            @Override
            public void close()
            {
                super.close();
            }
        }

        private Cursor getCursorByRawQuery(QueryBuilder query)
        {

            // The SQL text comes from the builder for this table. The caller must close the
            // returned cursor.
            String rawQuery = query.buildRawQuery(tableName);
            // Each argument is turned into a string with toString, so a null argument throws here.
            final Object[] whereClauseArgs = query.getWhereClauseArgs();
            String[] args;
            if (whereClauseArgs != null)
            {
                args = new String[whereClauseArgs.length];

                for (int i = 0; i < whereClauseArgs.length; i++)
                {
                    Object o = whereClauseArgs[i];
                    args[i] = o.toString();
                }
            }
            // the converted args are not bound; the raw query is run without selection args
            Cursor c = db.rawQuery(rawQuery, EmptyStringArray);
            return c;
        }

        /**
         * The cursor must contain an _id column. When that id is already cached, the cached object
         * is returned and the row's other values are not read again.
         */
        private Type getOrCreate(Cursor cursor)
        {
            try
            {
                long itemDbId = cursor.getLong(cursor.getColumnIndex("_id"));
                Type item = getFromCache(itemDbId);
                if (item == null)
                {
                    item = typeConverter.map(cursor);
                    cacheItem(itemDbId, item);
                }
                return item;
            }
            catch(Throwable e)
            {
                // Every failure, including a missing _id column, surfaces as an unchecked
                // exception with the original as its cause.
                throw new RuntimeException("BAAAAA", e);
            }
        }

        /**
         * Returns one slot per item in input order. Each slot holds the stored instance, which may
         * be an existing cached object rather than the argument.
         */
        @SafeVarargs
        private final Type[] insertOrUpdate(QueryBuilder whereClause, Function<Type, String[]> whereClausePattern, Type... items)
        {
            // Refuses to run on the UI thread. Every public write path leads here, which is why
            // trust and trigger changes are posted to backgroundHandler.
            if (isMainThread())
            {
                throw new BadImplementationException("MUST NOT CALL THIS METHOD FROM UI THREAD!!!");
            }

            Type[] result = Tools.newArray(dbItemType, items.length);

            lockWriting();
            long now = System.currentTimeMillis();
            // The whole batch runs in one transaction, so its writes are committed together when
            // it ends.
            db.beginTransaction();

            int i = 0;
            for (Type item : items)
            {
                try
                {
                    Type res = null;
                    // An existing row is tried first, and an insert happens only when none matches
                    // the item's key.
                    res = updatedExistingItem(whereClause, whereClausePattern, item);
                    if (res == null)
                    {
                        res = insertItemToDB(item);
                    }
                    result[i] = res;
                }
                catch (Exception e)
                {
                    // A failing item is logged and its slot stays null. The loop goes on, and the
                    // transaction is still marked successful for the other items.
                    logError("Failed to insert item to db: " + item, e);
                }
                i++;
            }

            // The transaction is committed once after the loop, even if some items failed.
            db.setTransactionSuccessful();
            db.endTransaction();
            releaseWriting();

            return result;
        }

        /**
         * The new row id is written onto the item and becomes its cache key, so the argument
         * itself becomes the cached instance.
         */
        private Type insertItemToDB(Type item)
        {
            ContentValues contentValues = typeConverter.getValues(item);
            // db.insert returns the new row id, or -1 when the insert fails, and that value is
            // what gets stored on the item.
            long id = db.insert(tableName, null, contentValues);
            item.setDbId(id);
            cacheItem(id, item);

            return item;
        }

        private Type updatedExistingItem(QueryBuilder whereClause, Function<Type, String[]> whereClauseParams, Type item)
        {
            // The key values fill the clause's placeholders in order. For the apps table an item
            // gives {accountId, appId} for "account_id IN (?) and app_id=?".
            String[] oldWhereClauseArgs = whereClauseParams.map(item);
            // The same builder is reused for each item in a batch, so its arguments are replaced
            // every time.
            whereClause.setWhereClauseArgs(Arrays.asList(oldWhereClauseArgs).toArray());
            Type oldVersion = get(whereClause);

            Type result = null;
            if (oldVersion == null)
            {
                return result;
            }

            // When the caller passed a different object for the same row, its values are merged
            // into the cached one. Holders of the cached instance then see the new data.
            if (oldVersion != item)
            {
                oldVersion.merge(item);
            }
            result = oldVersion;
            // update this version in db
            ContentValues contentValues = typeConverter.getValues(result);

            // The update reuses the same clause and key values that found the row, so only that
            // row changes.
            db.update(tableName, contentValues, whereClause.getWhereClause(), oldWhereClauseArgs);
            // The row is re-cached under its id, and post-processing runs again to fill any links
            // still missing.
            cacheItem(result.getDbId(), result);

            return result;
        }

        @Override
        public void createTable()
        {
            // Runs only this table's version 0 statements, on the manager's current database.
            updateTable(db, 0, 0);
        }

        /**
         * Runs the statement lists for every version from oldVersion to newVersion inclusive, in
         * order. Upgrading 4 to 6 runs keys 4, 5 and 6, and versions with no entry are skipped.
         */
        public void updateTable(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            for (int i = oldVersion; i <= newVersion; i++)
            {
                String[] updates = this.updates.get(i);
                if (updates != null)
                {
                    for (String update : updates)
                    {
                        db.execSQL(update);
                    }
                }
            }
        }

        @Override
        final public void dropTable()
        {
            // Dropping removes the table and clears the memory cache.
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            cache.clear();
        }

        @Override
        public void deleteAll()
        {
            // Rows are removed and the memory cache is cleared.
            db.delete(tableName, null, null);
            cache.clear();
        }
    }

    private void lockWriting()
    {

    }

    private void releaseWriting()
    {

    }

    /**
     * Opens the database file and applies each table's Updates when the file is created or its
     * version rises.
     */
    private class DBHelper extends SQLiteOpenHelper implements StorageInterface
    {

        public DBHelper(Context context)
        {
            // Opens with the default cursor factory at DATABASE_VERSION.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // The outer field is set here, before getWritableDatabase returns in init, so the
            // manager already holds this handle during creation.
            V4_StorageManager.this.db = db;
            logDebug("Create db");
            // A new file runs the version 0 statements of every table, in caches order.
            onUpgrade(db, 0, 0);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            logDebug("onUpgrade: " + oldVersion + " ==> " + newVersion);
            // Tables are updated in caches order: apps, accounts, icons, then notifications.
            for (DBMemCache cache : caches)
            {
                cache.updateTable(db, oldVersion, newVersion);
            }
        }
    }
}
