/*
 * Fetches the services data from ServerAPIManager and spreads it into V4_PreferencesManager and
 * PermissionsManager. loadData is asynchronous. On success it stores the script url and version,
 * the three feature flags and the permission updates, then sets loadedInSession and tells every
 * OnDataLoadedListener. On failure it only logs, so the flag stays false and no listener is told.
 * checkForScriptUpdateSync makes the same request but blocks until either callback arrives, and it
 * updates only the script data. Every path reads preferences, so init must have run first.
 */
package com.syvatro.mypermissions.managers;

import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.mypermissions.managers.httpManager.HttpRequest;
import com.syvatro.mypermissions.v4.managers.serverApi.ServerAPIManager;
import com.syvatro.mypermissions.v4.managers.serverApi.ServicesResponseListener;

import java.util.concurrent.CountDownLatch;

/**
 * Loads the application data (services.json) from the server: the bridge script's url and
 * version, the feature flags and the permission translations' urls. Once loaded in this session,
 * every OnDataLoadedListener is told.
 */
public class DataLoader extends BaseManager {

    public interface OnDataLoadedListener {
        void onDataLoaded();
    }

    private V4_PreferencesManager preferences;
    /**
     * Volatile because it may be written on the thread that delivers the response and read by
     * hasLoadDataInSession from others.
     */
    private volatile boolean loadedInSession;

    @Override
    protected void init() {
        preferences = getManager(V4_PreferencesManager.class);
    }

    public boolean hasLoadDataInSession() {
        return loadedInSession;
    }

    /**
     * A debug build with no environment chosen (first run or after a reset) asks the developer
     * for one.
     */
    public boolean promptForEnvironment() {
        return isDebug() && preferences.currentEnvironment.get() == null;
    }

    public void loadData() {
        getManager(ServerAPIManager.class).fetchDataJsonFromServer(new ServicesResponseListener() {
            @Override
            public void onRequestCompleted(ServerServicesDataBean data) {
                updateScriptData(data);
                preferences.pfrEnabled.set(data.getFeatureFlags().getPFR().isEnabled());
                preferences.evpnEnabled.set(data.getFeatureFlags().getEVPN().isEnabled());
                preferences.userTrackerEnabled.set(data.getFeatureFlags().getUserTracker().isEnabled());
                getManager(PermissionsManager.class).processPermissionsUpdates(data);

                // Set only after every preference and the permission updates are stored, so a
                // listener or a hasLoadDataInSession caller sees the new data.
                loadedInSession = true;
                dispatchEvent(OnDataLoadedListener.class, true, new Processor<OnDataLoadedListener>() {
                    @Override
                    public void process(OnDataLoadedListener listener) {
                        listener.onDataLoaded();
                    }
                });
            }

            @Override
            public void onError(HttpRequest httpRequest) {
                logError("Error loading data", httpRequest.getException());
            }
        }, false);
    }

    /**
     * Asks the server for the current bridge script version and waits for the answer; a newer
     * version marks the script for update.
     */
    public void checkForScriptUpdateSync() {
        // A count of one: whichever callback runs releases the wait, so an error answer does not
        // leave the caller blocked.
        final CountDownLatch latch = new CountDownLatch(1);
        getManager(ServerAPIManager.class).fetchDataJsonFromServer(new ServicesResponseListener() {
            @Override
            public void onRequestCompleted(ServerServicesDataBean data) {
                updateScriptData(data);
                latch.countDown();
            }

            @Override
            public void onError(HttpRequest httpRequest) {
                logError("Error checking for script update", httpRequest.getException());
                latch.countDown();
            }
        }, false);
        try {
            // Blocks the caller until a callback counts down; the caller must not be the thread
            // that delivers those callbacks, or the count never drops.
            latch.await();
        } catch (InterruptedException e) {
            logError("Interrupted checking for script update", e);
        }
    }

    private void updateScriptData(ServicesResponseListener.ServerServicesDataBean data) {
        preferences.bridgeScriptUrl.set(data.getBridgeUrl());
        // equals is called on the server's version, so it must be non-null; a version never stored
        // differs from it and marks an update. E.g. stored "7" and served "8": "8" is saved and
        // scriptNeedsUpdate turns true. A matching version leaves that flag as it was, since
        // nothing here clears it.
        if (!data.getVersion().equals(preferences.currentScriptVersion.get())) {
            preferences.currentScriptVersion.set(data.getVersion());
            preferences.scriptNeedsUpdate.set(true);
        }
    }
}
