/*
 * Forwards user events to an IUserModule once settings allow it. init polls every 5 s until the
 * bridge script URL preference is non-empty, then, if user tracking is enabled, builds the
 * Parse-backed module, stores the id it returns, starts the periodic ping and sends device and
 * location data fetched over HTTP. Until then impl stays null and the public send methods do
 * nothing; exceptions inside them are swallowed.
 */
package com.syvatro.mypermissions.managers.user;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.syvatro.core.consts.Environments;
import com.syvatro.core.managers.TaskSchedulerManager;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.mypermissions.consts.RiskLevel;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.httpManager.HttpManager;
import com.syvatro.mypermissions.managers.httpManager.HttpRequest;
import com.syvatro.mypermissions.managers.httpManager.HttpResponseListener;

import org.json.JSONObject;

public final class UserManager extends BaseManager {
    //region [ Members ]
    private ActivePingTask mPingTask;
    /**
     * Null until doInit runs with tracking enabled; each forwarding method checks it.
     */
    private IUserModule impl;
    //endregion

    //region [ Public Methods ]
    public void ping() {
        try {
            if (impl != null) {
                impl.ping();

                // The task is cancelled and added back with PING_INTERVAL, so each ping, whether
                // from the task or from doInit, restarts the wait before the next one.
                getManager(TaskSchedulerManager.class).cancelTask(mPingTask);
                getManager(TaskSchedulerManager.class).addTask(mPingTask, ActivePingTask.PING_INTERVAL);
            }
        } catch (Exception ex) {
        }
    }

    public void sendAppInstall(String service, String app, RiskLevel riskLevel) {
        try {
            if (impl != null) {
                // The enum's riskLevel value becomes the double the module expects; a null
                // riskLevel throws here and is swallowed.
                impl.sendAppInstall(service, app, riskLevel.riskLevel);
            }
        } catch (Exception ex) {
        }
    }

    public void sendAppUninstall(String service, String app, boolean triggeredInApp) {
        try {
            if (impl != null) {
                impl.sendAppUninstall(service, app, triggeredInApp);
            }
        } catch (Exception ex) {
        }
    }

    public void sendAppTrust(String service, String app) {
        try {
            if (impl != null) {
                impl.sendAppTrust(service, app);
            }
        } catch (Exception ex) {
        }
    }

    public void sendAppDistrust(String service, String app) {
        try {
            if (impl != null) {
                impl.sendAppDistrust(service, app);
            }
        } catch (Exception ex) {
        }
    }
    //endregion

    //region [ BaseManager Methods ]
    @Override
    protected void init() {
        waitForSettingsAndInit();
    }
    //endregion

    //region [ Private Methods ]
    private void waitForSettingsAndInit() {
        // new Handler binds to the calling thread's Looper; an empty or missing URL re-runs this
        // check 5000 ms later, with no limit on retries.
        if (TextUtils.isEmpty(getManager(V4_PreferencesManager.class).bridgeScriptUrl.get())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitForSettingsAndInit();
                }
            }, 5000);
        } else {
            doInit();
        }
    }

    private void doInit() {
        try {
            // With tracking disabled nothing is set up and impl stays null.
            if (getManager(V4_PreferencesManager.class).userTrackerEnabled.get()) {
                // A custom (development) environment serves Parse too, where a Parse server mounts it.
                Environments environment = getManager(V4_PreferencesManager.class).currentEnvironment.get();
                // A custom environment gets its base URL plus /parse; any other uses the SERVER
                // constant.
                impl = new UserManagerImplParse(getApplication(), environment == Environments.Custom ? environment.getBaseUrl() + "/parse" : UserManagerImplParse.SERVER);
                // init returns the stored id, or a fresh one when none is stored; writing it back
                // keeps the same id across launches.
                String uid = impl.init(getManager(V4_PreferencesManager.class).userStatsId.get());
                getManager(V4_PreferencesManager.class).userStatsId.set(uid);

                // The task must exist before ping so the scheduler gets a real task to cancel and
                // add.
                mPingTask = new ActivePingTask();
                ping();

                sendUserData();
            }
        }
        catch (Exception ex) {
        }
    }

    private void sendUserData() {
        // Country and city come from a public IP geolocation lookup and are combined with the
        // build model, OS release and app version.
        HttpRequest request = getManager(HttpManager.class).composeRequest("GET",
                "http://ip-api.com/json/", null, null);
        getManager(HttpManager.class).executeRequestAsync(request, new HttpResponseListener<String>(String.class) {
            @Override
            public void onRequestCompleted(String obj) {
                // An empty response sends nothing; JSON parse errors are swallowed.
                if (!TextUtils.isEmpty(obj)) {
                    try {
                        JSONObject jl = new JSONObject(obj);
                        IUserModule.UserData ud = new IUserModule.UserData();
                        ud.country = jl.optString("country");
                        ud.city = jl.optString("city");
                        ud.model = Build.MODEL;
                        ud.os = "android";
                        ud.osVersion = Build.VERSION.RELEASE;
                        try {
                            PackageInfo pinfo = getApplication().getPackageManager()
                                    .getPackageInfo(getPackageName(), 0);
                            // If the package lookup fails appVersion stays null, which the module
                            // stores as an empty string.
                            ud.appVersion = pinfo.versionName;
                        } catch (Exception ex) {
                        }
                        if (impl != null) {
                            impl.sendUserData(ud);
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        });
    }
    //endregion
}
