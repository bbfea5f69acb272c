/*
 * Finds the device's country by running a script through ScriptManager once data has loaded, and
 * saves the answer as a JSON preference. getCountry only reads that saved value, so it gives the
 * last country received rather than starting a new lookup. init must run before onDataLoaded,
 * because both fields are set there.
 */
package com.syvatro.mypermissions.managers.ipmanager;

import com.syvatro.core.managers.PreferencesManager;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.mypermissions.managers.DataLoader;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.scriptExecuter.BridgeListenerImpl;
import com.syvatro.mypermissions.managers.scriptExecuter.Country;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;

public class IPManager extends BaseManager implements
        DataLoader.OnDataLoadedListener {

    private ScriptManager scriptManager;
    private PreferencesManager.PreferenceJson<Country> lastKnownCountryDeviceIsIn;

    @Override
    protected void init() {
        lastKnownCountryDeviceIsIn = getManager(V4_PreferencesManager.class).new PreferenceJson<Country>("Key-lastKnownCountryDeviceIsIn", Country.class, V4_PreferencesManager.PreferencesType.Permissions);

        scriptManager = this.getManager(ScriptManager.class);
    }

    @Override
    public void onDataLoaded() {
        // The country comes back through onCountryReceived. The callbackId is ignored, and each
        // country received overwrites the saved one.
        scriptManager.executeScript("\n\nScript.init(); IPCountry.whatCountry()", new BridgeListenerImpl() {
            @Override
            public void onCountryReceived(Integer callbackId, Country country) {
                lastKnownCountryDeviceIsIn.set(country);
            }
        });
    }

    public Country getCountry() {
        return lastKnownCountryDeviceIsIn.get();
    }
}
