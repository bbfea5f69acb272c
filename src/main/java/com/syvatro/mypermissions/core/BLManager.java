/*
 * Assembles the MiniCy configuration and builds the single MiniCy instance from it on first
 * request. The configuration holds the application, the production certificate, a Gson with a
 * custom deserializer and an ordered array of manager classes. getOrCreateInstance is the entry
 * point: it calls getConfiguration, builds only when MiniCyBuilder holds no instance, and returns
 * the instance MiniCyBuilder holds. Both static methods synchronize on the BLManager class, so
 * callers going through this class cannot build concurrently.
 */
package com.syvatro.mypermissions.core;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.syvatro.core.managers.FeedbackManager;
import com.syvatro.core.managers.FontsManager;
import com.syvatro.core.managers.InstallReferrerManager;
import com.syvatro.core.managers.LocaleManager;
import com.syvatro.core.managers.TaskSchedulerManager;
import com.syvatro.core.managers.ThreadsManager;
import com.syvatro.core.managers.UtilsManager;
import com.syvatro.core.managers.runtimepermissions.AndroidRuntimePermissionsManager;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.core.ui.MiniCy;
import com.syvatro.core.ui.MiniCyBuilder;
import com.syvatro.mypermissions.consts.MP4Certificate;
import com.syvatro.mypermissions.managers.AnalyticsManager;
import com.syvatro.mypermissions.managers.DataLoader;
import com.syvatro.mypermissions.managers.ForegroundManager;
import com.syvatro.mypermissions.managers.PermissionsManager;
import com.syvatro.mypermissions.managers.PicassoManager;
import com.syvatro.mypermissions.managers.UpgradeManager;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.managers.branchManager.DDLManager;
import com.syvatro.mypermissions.managers.contemplation.ContemplationManager;
import com.syvatro.mypermissions.managers.dialogManager.V4_DialogsManager;
import com.syvatro.mypermissions.managers.eventCounter.EventCounterManager;
import com.syvatro.mypermissions.managers.flavors.FlavorManagerImpl;
import com.syvatro.mypermissions.managers.gcm.GCM_Manager;
import com.syvatro.mypermissions.managers.httpManager.HttpManager;
import com.syvatro.mypermissions.managers.ipmanager.IPManager;
import com.syvatro.mypermissions.managers.partner.PartnerManager;
import com.syvatro.mypermissions.managers.partner.debug.DebugPartnerManager;
import com.syvatro.mypermissions.managers.partner.general.GeneralPartnerManager;
import com.syvatro.mypermissions.managers.partner.mce.McePartnerManager;
import com.syvatro.mypermissions.managers.partner.worldwide.V4_WorldWideManager;
import com.syvatro.mypermissions.managers.productManager.ProductManager;
import com.syvatro.mypermissions.managers.purchaseManager.PurchaseManagerImpl;
import com.syvatro.mypermissions.managers.recommendedAppsManager.ExpressVPNFeatureManager;
import com.syvatro.mypermissions.managers.revokeTextManager.RevokeTextManagerImpl;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;
import com.syvatro.mypermissions.managers.user.UserManager;
import com.syvatro.mypermissions.v4.managers.V4_AndroidAppsManager;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;
import com.syvatro.mypermissions.v4.managers.notifications.V4_NotificationManager;
import com.syvatro.mypermissions.v4.managers.serverApi.ServerAPIManager;
import com.syvatro.mypermissions.v4.managers.serverApi.ServicesResponseListener;
import com.syvatro.mypermissions.v4.ui._hackathonAppAnalyzer.AppsAnalyzer;

import java.util.ArrayList;
import java.util.List;

public class BLManager {


    /**
     * Returns a new Config on every call, rebuilding the class list in a fixed order:
     * InstallReferrerManager first, then the flavor's managers, then the shared ones. The lock is
     * reentrant, so getOrCreateInstance can call this while it already holds the same class lock.
     */
    private static synchronized MiniCyBuilder.Config getConfiguration(Application application) {

        ArrayList<Class<?>> classes = new ArrayList<>();

        classes.add(InstallReferrerManager.class);

        FlavorManager flavorManagerImpl = new FlavorManagerImpl();
        // A null list is skipped, so a flavor with no extra managers may return either null or an
        // empty list.
        List<Class<? extends BaseManager>> managers = flavorManagerImpl.getFlavorManagers();
        if (managers != null) {
            classes.addAll(managers);
        }

        classes.add(ContemplationManager.class);

        classes.add(V4_DialogsManager.class);
        classes.add(ThreadsManager.class);
        classes.add(FontsManager.class);
        classes.add(UtilsManager.class);
        classes.add(AnalyticsManager.class);
        classes.add(LocaleManager.class);
        classes.add(V4_AndroidAppsManager.class);
        classes.add(V4_NotificationManager.class);
        classes.add(V4_PreferencesManager.class);
        classes.add(V4_StorageManager.class);
        classes.add(V4_RuntimeManager.class);
        classes.add(PurchaseManagerImpl.class);
        classes.add(AppsAnalyzer.class);
        classes.add(ServerAPIManager.class);
        classes.add(PicassoManager.class);
        classes.add(PermissionsManager.class);
        classes.add(ScriptManager.class);
        classes.add(UpgradeManager.class);
        classes.add(HttpManager.class);
        classes.add(FeedbackManager.class);
        classes.add(GCM_Manager.class);
        classes.add(TaskSchedulerManager.class);
        classes.add(DataLoader.class);
        classes.add(RevokeTextManagerImpl.class);
        classes.add(ApplicationServiceManager.class);
        classes.add(ForegroundManager.class);
        classes.add(AndroidRuntimePermissionsManager.class);

        classes.add(UserManager.class);
        classes.add(McePartnerManager.class);
        classes.add(GeneralPartnerManager.class);

        classes.add(V4_WorldWideManager.class);
        classes.add(DebugPartnerManager.class);

        classes.add(PartnerManager.class);

        classes.add(DDLManager.class);
        classes.add(IPManager.class);
        classes.add(ProductManager.class);

        classes.add(EventCounterManager.class);

        classes.add(ExpressVPNFeatureManager.class);

        // Any ServerServicesDataBean parsed through this Gson goes through
        // ServicesResponseListener.Deserializer instead of Gson's reflective field mapping; every
        // other type keeps the default handling.
        Gson gson = new GsonBuilder().registerTypeAdapter(ServicesResponseListener.ServerServicesDataBean.class, new ServicesResponseListener.Deserializer()).create();
        // Both the certificate constant and its class are handed over, with the class list copied
        // into a raw Class array of exactly its size, so the insertion order above is kept.
        return new MiniCyBuilder.Config(application, MP4Certificate.Production, MP4Certificate.class, gson,
                classes.toArray(new Class[classes.size()]));
    }


    /**
     * The Config is built on every call but reaches buildMiniCy only while getInstance returns
     * null; after that, the existing instance is returned and the new Config is dropped. Because
     * this is synchronized on the class, two threads calling it at once cannot both see null and
     * build twice.
     */
    public synchronized static MiniCy getOrCreateInstance(Application application) {
        MiniCyBuilder.Config config = getConfiguration(application);
        if (MiniCyBuilder.getInstance() == null) {
            MiniCyBuilder.buildMiniCy(config);
        }

        // Reads the instance again after building, so both paths return the object MiniCyBuilder
        // holds.
        return MiniCyBuilder.getInstance();
    }
}
