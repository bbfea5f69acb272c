/*
 * Wraps a JSONObject describing one detected app under short keys: p package, s service, r risk
 * level, t detection time, plus rt, dt and et timestamps added when it is marked removed,
 * dismissed or edited. Getters use opt methods, so a missing key yields an empty string, NaN or 0
 * instead of throwing, and the is-methods test only key presence. Instances travel as JSON strings
 * in the user module's apps list.
 */
package com.syvatro.mypermissions.managers.user;

import org.json.JSONObject;

public class UserApp {
    private JSONObject json;

    public UserApp() {
        json = new JSONObject();
    }

    /**
     * Shares the given object instead of copying it.
     */
    public UserApp(JSONObject json) {
        this.json = json;
    }

    /**
     * A non-finite riskLevel makes the put of r throw, which is swallowed, so r and t are then
     * absent.
     */
    public UserApp(String pkgName, String service, double riskLevel) {
        this();
        try {
            json.put("p", pkgName);
            json.put("s", service);
            json.put("r", riskLevel);
            json.put("t", System.currentTimeMillis());
        } catch (Exception ex) {
        }
    }

    public String getPkgName() {
        return json.optString("p");
    }

    public String getService() {
        return json.optString("s");
    }

    public double getRiskLevel() {
        return json.optDouble("r");
    }

    public void markAsRemoved() {
        try {
            json.put("rt", System.currentTimeMillis());
        }
        catch (Exception ex) {
        }
    }

    public void markAsDismissed() {
        try {
            json.put("dt", System.currentTimeMillis());
        }
        catch (Exception ex) {
        }
    }

    public void markAsEdited() {
        try {
            json.put("et", System.currentTimeMillis());
        }
        catch (Exception ex) {
        }
    }

    public long getDetectTime() {
        return json.optLong("t");
    }

    public long getRemovedTime() {
        return json.optLong("rt");
    }

    public long getDismissedTime() {
        return json.optLong("dt");
    }

    public boolean isRemoved() {
        return json.has("rt");
    }

    public boolean isDismissed() {
        return json.has("dt");
    }

    public boolean isEdited() {
        return json.has("et");
    }

    /**
     * Returns the backing object itself, so edits through it change this UserApp.
     */
    public JSONObject toJSON() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    @Override
    public int hashCode() {
        return json.hashCode();
    }

    /**
     * Only package and service decide equality; timestamps and risk level are ignored, so listAdd
     * keeps at most one entry per package and service pair.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof UserApp) {
            UserApp app = (UserApp)o;
            return app.getPkgName().equals(this.getPkgName()) && app.getService().equals(this.getService());
        }

        return false;
    }
}
