/*
 * Keeps a persistent per-event counter in an Analytics integer preference keyed
 * "key_<eventID>_Counter", for example "key_appDetailOpens_Counter", starting at 0; view reads the
 * count and stores it plus one.
 */
package com.syvatro.mypermissions.managers.eventCounter;

import com.syvatro.core.managers.PreferencesManager;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;

public class CountedEvent {

    private PreferencesManager.IntegerPreference event;

    public CountedEvent(V4_PreferencesManager v4_pm, String eventID) {

        event = v4_pm.new IntegerPreference(
                "key_" + eventID + "_Counter",
                0,
                V4_PreferencesManager.PreferencesType.Analytics);
    }

    public void view(){
        event.set(count() + 1);
    }

    public int count(){
        return event.get().intValue();
    }
}
