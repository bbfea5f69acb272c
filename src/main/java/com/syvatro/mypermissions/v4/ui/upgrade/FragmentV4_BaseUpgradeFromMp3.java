/*
 * Upgrades a user from the "Mp3" preference set to the current app state. A tap on the button
 * hides the terms panel and copies the installation UUID and each service's cookie into the
 * current and script preferences. It then fetches the trusted app ids for the stored session,
 * scans the services through ScriptManager and marks the matching stored apps trusted. Completion
 * notifies UpgradeManager and dispatches OnUpgradeFromMp3CompletedListener on the UI thread. The
 * flags upgradeInProgress and upgradeCompleted survive pauses, so onResume can redraw the spinner
 * or finish the work. Subclasses may take over the final step through handleSessionId.
 */
package com.syvatro.mypermissions.v4.ui.upgrade;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.syvatro.core.R;
import com.syvatro.core.interfaces.AnimationListenerImpl;
import com.syvatro.core.interfaces.Function;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.core.utils.Tools;
import com.syvatro.mypermissions.managers.UpgradeManager;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.httpManager.HttpManager;
import com.syvatro.mypermissions.managers.httpManager.HttpRequest;
import com.syvatro.mypermissions.managers.httpManager.HttpResponseListener;
import com.syvatro.mypermissions.managers.scriptExecuter.BridgeListenerImpl;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;
import com.syvatro.mypermissions.v4.managers.notifications.V4_NotificationManager;
import com.syvatro.mypermissions.v4.ui.drawerRoot.DrawerAPI;
import com.syvatro.mypermissions.v4.ui.scanDevice.FragmentV4_TermsAndPrivacy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class FragmentV4_BaseUpgradeFromMp3 extends BaseFragment implements View.OnClickListener {

    //region Interfaces

    public abstract boolean handleSessionId(Runnable onPostExecute);

    /**
     * One entry of the server's trusted-app list; only appId is read here.
     */
    public static class TrustedApp {

        public String appId;
        private String appType;
    }

    /**
     * Root object that the trusted-apps response is parsed into.
     */
    public static class TrustedAppsBean {

        public TrustedAppsResponse response;
    }

    public static class TrustedAppsResponse {
        /**
         * The array starts empty rather than null.
         */
        public TrustedApp[] trusted = new TrustedApp[0];

    }

    /**
     * Binds the HTTP listener to parse responses as TrustedAppsBean.
     */
    public static abstract class TrustedAppsResponseListener extends HttpResponseListener<TrustedAppsBean> {

        public TrustedAppsResponseListener() {
            super(TrustedAppsBean.class);
        }
    }

    //endregion

    //region Fields

    private View upgradeButton;
    private FragmentV4_TermsAndPrivacy termsAndPrivacyFragment;
    private View gauge;
    /**
     * True from a button tap until a scan error resets it in renderPreUpgradingState.
     */
    private boolean upgradeInProgress;
    /**
     * Set once by onUpgradeCompleted and never cleared.
     */
    private boolean upgradeCompleted;
    private V4_PreferencesManager preferencesManager;

    //endregion

    //region Constructor

    @SuppressWarnings("unchecked")
    public FragmentV4_BaseUpgradeFromMp3() {
        super(R.layout.v4_fragment__upgrade_from_mp3, "/V4/UpgradeFromMp3");
    }

    //endregion

    //region Life cycle

    @Override
    protected void onViewCreated(View parent) {
        super.onViewCreated(parent);

        this.preferencesManager = getManager(V4_PreferencesManager.class);

        this.upgradeButton = parent.findViewById(R.id.UpgradeButton);
        this.upgradeButton.setOnClickListener(this);
        this.gauge = parent.findViewById(R.id.UpgradingGauge);
        // The spinner stays hidden until an upgrade starts.
        this.gauge.setVisibility(View.INVISIBLE);

        // Created here but attached only in onActivityCreated, once the child fragment controller
        // is ready.
        this.termsAndPrivacyFragment = FragmentV4_TermsAndPrivacy.newInstance(R.string.V4_Text__UpgradeNow, false, R.id.DialogFrame);

        // Opening this screen withdraws any pending or shown upgrade notification.
        getManager(V4_NotificationManager.class)
                .getNotificationHandler(HandlerV4_UpgradeFromMp3.class)
                .cancelUpgradeNotification();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getChildFragmentController().replaceFragment(termsAndPrivacyFragment, R.id.Fragment_TermsAndPrivacy, false, null);

        // The drawer is locked for this screen, and no code in this class unlocks it.
        dispatchEvent(DrawerAPI.class, new Processor<DrawerAPI>() {
            @Override
            public void process(DrawerAPI api) {
                api.lockDrawer();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // If completion arrived while the controller was disabled, it is finished now; if a scan
        // is still running, the spinner is redrawn.
        if (upgradeCompleted)
            onUpgradeCompletedImpl();
        else if (upgradeInProgress)
            renderUpgradingState();
    }

    //endregion

    //region Listeners

    @Override
    public void onClick(View v) {
        // The flag is set before upgrade() starts, so a double tap cannot start two upgrades. It
        // is cleared on error, so after a failed scan the button can start the upgrade again.
        if (upgradeInProgress) return;
        upgradeInProgress = true;

        upgrade();
        renderUpgradingState();
    }

    private void renderPreUpgradingState() {
        // Clearing the flag lets onClick start another attempt.
        upgradeInProgress = false;
        gauge.clearAnimation();
        gauge.setVisibility(View.INVISIBLE);
        upgradeButton.setVisibility(View.VISIBLE);
    }

    private void renderUpgradingState() {
        upgradeButton.setVisibility(View.INVISIBLE);
        gauge.setVisibility(View.VISIBLE);
        // The spinner makes one full turn every 1.5 seconds.
        Animation rotate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_around_center);
        rotate.setDuration(1500);
        gauge.setAnimation(rotate);
    }

    //endregion

    //region Upgrade

    private void upgrade() {
        sendView("/V4/UpgradeFromMp3/UpgradeButtonClicked");
        // The terms panel scales out over 250 ms and then becomes GONE, so it no longer takes
        // space.
        setAnimationToView(termsAndPrivacyFragment.getRootView(), R.anim.v4_scale_out_center_xy__vertically, 250, new AnimationListenerImpl() {
            @Override
            public void onAnimationEnd(Animation animation) {
                termsAndPrivacyFragment.getRootView().setVisibility(View.GONE);
            }
        });

        // The UUID is moved from the Mp3 preferences into the current installationUUID and may be
        // null.
        String UUID = getManager(V4_PreferencesManager.class).new StringPreference("INSTALLATION_UUID", null, V4_PreferencesManager.PreferencesType.MP3).get();
        getManager(V4_PreferencesManager.class).installationUUID.set(UUID);
        // Cookies are copied before the fetch, so the script preferences hold them when the scan
        // runs.
        final ServiceType[] servicesToScan = copyAllCookies();
        getTrustedApps(new Processor<String[]>() {
            @Override
            public void process(final String[] appIds) {

                // There is one account per service to scan, each with an empty first value and the
                // service key.
                DB_Account[] accounts = new DB_Account[servicesToScan.length];
                for (int i = 0; i < servicesToScan.length; i++) {
                    ServiceType service = servicesToScan[i];
                    accounts[i] = new DB_Account("", service.getKey());
                }

                BridgeListenerImpl bridgeListener = new BridgeListenerImpl() {
                    @Override
                    public void onScanCompleted() {
                        V4_StorageManager storageManager = getManager(V4_StorageManager.class);
                        for (DB_App app : storageManager.getAllApps()) {
                            // An app is trusted only when its id is in the decoded server list; an
                            // empty list after an HTTP error trusts nothing.
                            if (Arrays.asList(appIds).contains(app.getAppId()))
                                storageManager.trustApps(app);
                        }

                        Runnable onPostExecute = new Runnable() {
                            @Override
                            public void run() {
                                onUpgradeCompleted();
                            }
                        };
                        // A subclass that returns true takes charge of running onPostExecute;
                        // FragmentV4_UpgradeFromMp3 returns false, so completion is posted to the
                        // UI here.
                        if (handleSessionId(onPostExecute)) {
                            return;
                        }

                        postOnUI(onPostExecute);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        // After a scan error the button is shown again, on the UI thread, for a
                        // new attempt.
                        renderPreUpgradeOnUI();
                    }

                    private void renderPreUpgradeOnUI() {
                        postOnUI(new Runnable() {
                            @Override
                            public void run() {
                                renderPreUpgradingState();
                            }
                        });
                    }
                };

                getManager(ScriptManager.class).scanServices(bridgeListener, accounts);
            }
        });
    }

    /**
     * Returns the session id stored in the Mp3 preferences, or null when there is none.
     */
    protected String getMp3SessionId() {
        return this.preferencesManager.new StringPreference("SERVER_SESSION_ID", null, V4_PreferencesManager.PreferencesType.MP3).get();
    }

    private void onUpgradeCompleted() {
        // Completion can be reached from the scan callback or from a missing session; this guard
        // makes it run once.
        if (upgradeCompleted)
            return;

        upgradeCompleted = true;
        // When the controller is disabled, the flag stays set and onResume finishes the upgrade
        // later.
        if (!getActivityFragmentController().isEnabled()) return;

        onUpgradeCompletedImpl();
    }

    private void onUpgradeCompletedImpl() {
        postOnUI(new Runnable() {
            @Override
            public void run() {
                getManager(UpgradeManager.class).onUpgradedFromMp3();

                dispatchEvent(OnUpgradeFromMp3CompletedListener.class, new Processor<OnUpgradeFromMp3CompletedListener>() {
                    @Override
                    public void process(OnUpgradeFromMp3CompletedListener listener) {
                        listener.onUpgradeFromMp3Completed();
                    }
                });
            }
        });
    }

    @Override
    protected boolean onBackPressed() {
        // True until the upgrade completes, then false. With the convention used in
        // FragmentV4_SuggestService, where true means the press was handled, back is held on this
        // screen until then.
        return !upgradeCompleted;
    }

    //endregion

    //region Cookies

    private ServiceType[] copyAllCookies() {
        List<ServiceType> services = new ArrayList<>();
        // Android is always scanned, cookie or not; if Android also has a stored cookie, it is
        // added a second time.
        services.add(ServiceType.Android);
        for (ServiceType service : ServiceType.values()) {
            // Keys are renamed between stores: for a service key "x", the Mp3 entry "Cookie_x" is
            // written to the Scripts entry "-x__Cookie".
            String cookie = this.preferencesManager.new StringPreference("Cookie_" + service.getKey(), null, V4_PreferencesManager.PreferencesType.MP3).get();
            if (cookie != null) {
                services.add(service);
                this.preferencesManager.new StringPreference('-' + service.getKey() + "__Cookie", null, V4_PreferencesManager.PreferencesType.Scripts).set(cookie);
            }
        }
        return Tools.toArray(services, ServiceType.class);
    }

    //endregion

    //region HTTP

    private void getTrustedApps(final Processor<String[]> processor) {
        String sessionId = getMp3SessionId();
        // Without a session, nothing is fetched or scanned and the upgrade completes at once; the
        // processor is never called.
        if (sessionId == null) {
            onUpgradeCompleted();
            return;
        }

        TrustedAppsResponseListener trustedAppsResponseListener = new TrustedAppsResponseListener() {
            @Override
            public void onRequestCompleted(TrustedAppsBean bean) {

                // Each id is URL-decoded before matching, so "a%20b" becomes "a b".
                processor.process(Tools.map(String.class, new Function<TrustedApp, String>() {
                    @Override
                    public String map(TrustedApp trustedApp) {
                        return Uri.decode(trustedApp.appId);
                    }
                }, bean.response.trusted));
            }

            @Override
            public void onError(HttpRequest request) {
                super.onError(request);
                // An HTTP error still goes on to the scan, with no trusted ids.
                processor.process(new String[0]);
            }
        };

        // The session id is passed as a query parameter.
        String SESSION_ARGUMENT = "session=" + sessionId;
        String url = "https://mobile-api.example/api/v1/mobile/usertrustedapps/all?" + SESSION_ARGUMENT;
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setUrl(url);

        getManager(HttpManager.class).executeRequestAsync(httpRequest, trustedAppsResponseListener);
    }

    //endregion
}
