/* Stand-in for the Branch SDK's LinkProperties (not served by Maven Central): only the getters the app calls. */
package io.branch.referral.util;

import java.util.HashMap;

public class LinkProperties {

    private final HashMap<String, String> controlParams = new HashMap<>();
    private String campaign;

    public HashMap<String, String> getControlParams() {
        return controlParams;
    }

    /**
     * Nothing here sets it, so it stays null; the SDK fills it from the clicked link.
     */
    public String getCampaign() {
        return campaign;
    }
}
