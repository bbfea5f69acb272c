/*
 * Stored form of an installed app, linked to its account and icon by database id and by loaded
 * object, and carrying store data, permissions, alternative apps, alternative triggers and a
 * normalized risk level. The array fields start as empty arrays, and several long and int fields
 * use -1 to mean unset. merge refreshes store and link data from a newer copy while keeping
 * locally owned state such as trust, triggers and the install timestamp. Nested AlternativeApp
 * describes one suggested replacement app.
 */
package com.syvatro.mypermissions.v4.managers.dbstorage;

import com.syvatro.core.utils.Tools;
import com.syvatro.mypermissions.consts.RiskLevel;
import com.syvatro.mypermissions.managers.scriptExecuter.JS_App;
import com.syvatro.mypermissions.managers.services.ServiceType;

import java.util.HashMap;

public final class DB_App extends DB_Object
{
    private String name;
    private String appId;
    /**
     * -1 until a version is known.
     */
    private int version = -1;
    private long iconDbId;
    private long accountDbId;
    private DB_Account account;
    private DB_Icon icon;
    private float storeRating;
    private String storeDescription;
    private String storeCategory;
    private AlternativeApp[] alternativeApps = new AlternativeApp[0];
    private HashMap<String, String[]> permissions = new HashMap<>();
    private String[] newPermissions = new String[0];
    private long installedTimestamp;
    private boolean systemApp;
    /**
     * -1 until the entry has been updated.
     */
    private long updatedEntryAt = -1;
    private float normalizedRiskLevel;
    private boolean trusted;
    /**
     * Starts empty and is changed only by the trigger methods or setAlternativeTriggers.
     */
    private String[] alternativeTriggers = new String[0];

    /**
     * Both markers use -1 for none.
     */
    private long newPermissionsTimestamp = -1;
    private int notificationSystemId = -1;

    public DB_App()
    {

    }

    /**
     * Needs non-null account and icon, whose ids are copied at this point; installedTimestamp,
     * systemApp, trust and triggers keep their defaults.
     */
    DB_App(JS_App app, DB_Account account, DB_Icon icon)
    {
        this.name = app.getName();
        this.appId = app.getAppId();
        this.version = app.getVersion();

        this.storeRating = app.getRating();
        this.storeDescription = app.getDescription();
        this.storeCategory = app.getStoreCategory();
        this.alternativeApps = app.getAlternatives();
        this.permissions = app.getPermissions();
        this.newPermissions = app.getNewPermissions();
        this.normalizedRiskLevel = app.getNormalizedRiskLevel();

        this.account = account;
        this.accountDbId = account.getDbId();

        this.icon = icon;
        this.iconDbId = icon.getDbId();
    }


    public DB_App(String appId)
    {
        this.appId = appId;
    }

    public DB_App(String appId, String name)
    {
        this.appId = appId;
        this.name = name;
    }

    /**
     * Replaces name, version, store data, alternatives, permissions, new permissions, risk level
     * and the account and icon links. appId, installedTimestamp, systemApp, trusted,
     * alternativeTriggers, newPermissionsTimestamp and notificationSystemId stay as they were.
     */
    @Override
    public void merge(DB_Object _new)
    {
        final DB_App newApp = (DB_App) _new;

        this.name = newApp.name;
        this.version = newApp.version;
        this.storeRating = newApp.storeRating;
        this.storeDescription = newApp.storeDescription;
        this.updatedEntryAt = newApp.updatedEntryAt;
        this.storeCategory = newApp.storeCategory;
        this.alternativeApps = newApp.alternativeApps;
        this.permissions = newApp.permissions;
        this.account = newApp.getAccount();
        this.accountDbId = newApp.getAccountDbId();
        this.icon = newApp.getIcon();
        this.iconDbId = newApp.getIconDbId();
        this.newPermissions = newApp.getNewPermissions();
        this.normalizedRiskLevel = newApp.normalizedRiskLevel;
    }

    @Override
    public String toString()
    {
        return "DBApp: [" + name + ", " + appId + "]";
    }

    final void setAccount(DB_Account account)
    {
        this.account = account;
        this.accountDbId = account.getDbId();
    }


    final void setIcon(DB_Icon icon)
    {
        this.icon = icon;
        this.iconDbId = icon.getDbId();
    }

    /**
     * Matches on each alternative's appId. The for-each loop reads the array reference once, so
     * reassigning alternativeApps inside it does not disturb the iteration, and every matching
     * entry is passed to Tools.removeElement.
     */
    public void removeAlternative(String name)
    {
        for (AlternativeApp alternative : this.alternativeApps)
        {
            if (alternative.getAppId().equals(name))
            {
                alternativeApps = Tools.removeElement(alternativeApps, alternative);
            }
        }
    }

    final void setNormalizedRiskLevel(float riskLevel)
    {
        this.normalizedRiskLevel = riskLevel;
    }

    public final void setTrusted(boolean trusted)
    {
        this.trusted = trusted;
    }

    final void setIconDbId(long iconId)
    {
        this.iconDbId = iconId;
    }

    final void setAccountDbId(long accountId)
    {
        this.accountDbId = accountId;
    }

    final void setAppId(String appid)
    {
        this.appId = appid;
    }

    final void setName(String name)
    {
        this.name = name;
    }

    final void setVersion(int versionCode)
    {
        this.version = versionCode;
    }

    final void setStoreRating(float storeRating)
    {
        this.storeRating = storeRating;
    }

    final void setStoreDescription(String storeDescription)
    {
        this.storeDescription = storeDescription;
    }

    final void setStoreCategory(String storeCategory)
    {
        this.storeCategory = storeCategory;
    }

    public final void setAlternativeApps(AlternativeApp[] alternativeApps)
    {
        this.alternativeApps = alternativeApps;
    }

    final void setPermissions(HashMap<String, String[]> permissions)
    {
        this.permissions = permissions;
    }

    public final void setNewPermissions(String[] array)
    {
        this.newPermissions = array;
    }

    /**
     * Only the first nonzero timestamp sticks: set(100) then set(200) leaves 100, while set(0)
     * then set(200) leaves 200.
     */
    final void setInstalledTimestamp(long installedTimestamp)
    {
        if (this.installedTimestamp == 0)
            this.installedTimestamp = installedTimestamp;
    }

    final void setSystemApp(boolean systemApp)
    {
        this.systemApp = systemApp;
    }

    final void setUpdatedEntryAt(long updatedEntryAt)
    {
        this.updatedEntryAt = updatedEntryAt;
    }

    public RiskLevel getRiskLevel()
    {
        // The category is derived from the normalized float on every call, so it follows
        // setNormalizedRiskLevel and merge.
        return RiskLevel.getRiskLevel(this.normalizedRiskLevel);
    }

    public DB_Account getAccount()
    {
        return account;
    }


    public DB_Icon getIcon()
    {
        return icon;
    }


    final long getAccountDbId()
    {
        return accountDbId;
    }

    public String getAppId()
    {
        return appId;
    }

    public String getName()
    {
        return name;
    }

    public int getVersion()
    {
        return version;
    }

    final long getIconDbId()
    {
        return iconDbId;
    }

    public float getStoreRating()
    {
        return storeRating;
    }

    public String getStoreDescription()
    {
        return storeDescription;
    }

    public String getStoreCategory()
    {
        return storeCategory;
    }


    /**
     * Needs the account object to be loaded; a record with only accountDbId set throws
     * NullPointerException here, and getService does the same.
     */
    public String getUserId()
    {
        return account.getUserId();
    }


    public AlternativeApp[] getAlternativeApps()
    {
        return alternativeApps;
    }

    public HashMap<String, String[]> getPermissions()
    {
        return permissions;
    }

    public String[] getNewPermissions()
    {
        return newPermissions;
    }

    public long getNewPermissionsTimestamp()
    {
        return newPermissionsTimestamp;
    }

    public void setNewPermissionsTimestamp(long newPermissionsTimestamp)
    {
        this.newPermissionsTimestamp = newPermissionsTimestamp;
    }

    public long getInstalledTimestamp()
    {
        return installedTimestamp;
    }

    public boolean isSystemApp()
    {
        return systemApp;
    }

    public long getUpdatedEntryAt()
    {
        return updatedEntryAt;
    }

    public boolean isTrusted()
    {
        return trusted;
    }

    public ServiceType getService()
    {
        return account.getService();
    }

    public void addAlternativeTrigger(String trigger)
    {
        // Tools.append returns a new array, so the field is reassigned to keep the result.
        this.alternativeTriggers = Tools.append(this.alternativeTriggers, trigger);
    }

    public void removeAlternativeTrigger(String trigger)
    {
        this.alternativeTriggers = Tools.removeElement(this.alternativeTriggers, trigger);
    }

    public String[] getAlternativeTriggers()
    {
        return this.alternativeTriggers;
    }

    final void setAlternativeTriggers(String[] alternativeTriggers)
    {
        this.alternativeTriggers = alternativeTriggers;
    }

    public void clearTriggers()
    {
        this.alternativeTriggers = new String[0];
    }

    final float getNormalizedRiskLevel()
    {
        return this.normalizedRiskLevel;
    }

    public int getNotificationSystemId()
    {
        return notificationSystemId;
    }

    public void setNotificationSystemId(int notificationSystemId)
    {
        this.notificationSystemId = notificationSystemId;
    }

    /**
     * One suggested alternative app; its fields are filled from outside, and rating stays -1 until
     * set.
     */
    public static class AlternativeApp
    {
        protected String name;
        protected String iconUrl;
        protected String appId;
        protected float rating = -1;
        private String mpRiskLevel;
        private float mpNormalizedRiskLevel;

        public String getIconUrl()
        {
            return iconUrl;
        }

        public String getName()
        {
            return name;
        }

        public String getAppId()
        {
            return appId;
        }

        public float getRating()
        {
            return rating;
        }

        public RiskLevel getRiskLevel()
        {
            // Uses the normalized value, so the category comes from mpNormalizedRiskLevel.
            return RiskLevel.getRiskLevel(this.mpNormalizedRiskLevel);
        }


        public void fixIconUrlBug()
        {
            // replaces a "-rw" suffix with "-r" and adds a scheme to protocol-relative urls
            if (this.iconUrl.endsWith("-rw"))
                this.iconUrl = this.iconUrl.replace("-rw", "-r");
            if (this.iconUrl.startsWith("//"))
                this.iconUrl = "https:" + this.iconUrl;
        }

        @Override
        public String toString()
        {
            return name + "-" + appId + "-" + iconUrl;
        }
    }
}
