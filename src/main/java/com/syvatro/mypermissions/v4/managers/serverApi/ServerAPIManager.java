/*
 * Builds the app's server requests and hands each one to HttpManager asynchronously, with the
 * caller's listener receiving the result. init must run before any request, because it fetches the
 * HTTP and preferences managers. The services request sends the stored script version as a query
 * parameter. The four partner checks post the same JSON body, a device id plus product, to
 * different user-management endpoints.
 */
package com.syvatro.mypermissions.v4.managers.serverApi;

import android.util.Log;

import com.syvatro.core.managers.PreferencesManager;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.httpManager.HttpHeader;
import com.syvatro.mypermissions.managers.httpManager.HttpManager;
import com.syvatro.mypermissions.managers.httpManager.HttpRequest;
import com.syvatro.mypermissions.managers.httpManager.HttpResponseListener;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;

import java.net.URLEncoder;

public final class ServerAPIManager extends BaseManager {
    public static final String SERVER_BASE_URL = "/api/v1/mobile";

    /**
     * This is a relative path on SERVER_BASE_URL, while the user-management URLs below are
     * absolute.
     */
    private static final String ServicesServerUrl = SERVER_BASE_URL + "/permissions/services.json";
    private static final String UserManagement = "https://users.service.example:443/v2/user/manage";
    private static final String partnerGraceStatusUrl = UserManagement + "/grace_until";
    private static final String partnerPaymentPlanUrl = UserManagement + "/plan";
    private static final String partnerPaymentStatusUrl = UserManagement + "/is_paying";
    private static final String partnerPaymentPurchaseDateUrl = UserManagement + "/purchase";
    private HttpManager httpManager;
    private V4_PreferencesManager preferencesManager;

    @Override
    protected void init() {
        httpManager = getManager(HttpManager.class);
        preferencesManager = getManager(V4_PreferencesManager.class);
    }

    public void updateGCM_RegistrationId(String registrationId) {
    }

    public void sendScriptErrorReport(String errorSuffix) {
    }

    /**
     * When resetVersion is true the query becomes "services.json?version=" with an empty value.
     * Otherwise it carries the string stored in currentScriptVersion.
     */
    public void fetchDataJsonFromServer(ServicesResponseListener listener, boolean resetVersion) {
        HttpRequest request = new HttpRequest("Data Loading");
        PreferencesManager.PreferenceType versionPreference = preferencesManager.currentScriptVersion;

        String version = resetVersion ? "" : (String) versionPreference.get();
        request.setUrl(ServicesServerUrl + "?version=" + version);

        Log.d("scriptbug", "fetchDataJsonFromServer version " + version);
        request.followRedirect(true);
        httpManager.executeRequestAsync(request, listener);
    }

    public void checkPartnerPaymentStatus(PartnerResponseListener responseListener) {
        userManageRequest(responseListener, "Partner isPaid", partnerPaymentStatusUrl);
    }

    public void checkPartnerGraceStatus(PartnerResponseListener responseListener) {
        userManageRequest(responseListener, "Partner hasGrace", partnerGraceStatusUrl);
    }

    public void checkPurchaseDate(PartnerResponseListener responseListener) {
        userManageRequest(responseListener, "Partner purchaseDate", partnerPaymentPurchaseDateUrl);
    }

    /**
     * Produces JSON such as {"udid":"<device id>","product":"PERMISSIONS"}. The id comes from
     * ScriptManager's bridge, so that manager must be able to supply it when any partner check
     * runs.
     */
    private String getPartnerStatusStringGetParams() {
        ProductParams productParams = new ProductParams(getManager(ScriptManager.class).getBridge().getDeviceUniqueId());
        return getGson().toJson(productParams);
    }

    public void checkPlan(PartnerResponseListener responseListener) {
        userManageRequest(responseListener, "Partner plan", partnerPaymentPlanUrl);
    }

    /**
     * Shared path for the four partner checks: a POST with the JSON product body and a JSON
     * content type. The port is set through setPort rather than taken from the URL. The name only
     * labels the request.
     */
    public void userManageRequest(PartnerResponseListener responseListener, String name, String url) {
        HttpRequest request = new HttpRequest(name);
        request.setUrl(url);
        request.setMethod("POST");
        request.setBody(getPartnerStatusStringGetParams());
        request.setPort("8010");
        request.addHeader(new HttpHeader("Content-Type", "application/json"));

        httpManager.executeRequestAsync(request, responseListener);
    }

    public void sendFamilyHubBait(String email, HttpResponseListener responseListener) {
        HttpRequest request = new HttpRequest("Family Hub Bait");
        request.followRedirect(true);
        // The email is form-encoded before being appended, so characters such as '@' and '+'
        // become %40 and %2B in the query.
        request.setUrl("https://analytics.service.example/register/familyHub?platform=android&email=" + URLEncoder.encode(email));

        httpManager.executeRequestAsync(request, responseListener);
    }


    @SuppressWarnings("InnerClassMayBeStatic") // used as json. keep it as is (-:
    private static class ProductParams {
        String udid;
        String product = "PERMISSIONS";

        public ProductParams(String deviceUniqueId) {
            this.udid = deviceUniqueId;
        }

    }
}
