/*
 * Parse-backed IUserModule that keeps one User object per install and writes changes to it in the
 * background. init either creates a User with a new random uid or looks up an existing one on a
 * three-thread pool; until the lookup finishes mUser is null, and the methods that need it repost
 * themselves each second. Events edit the User in memory: app entries are JSON strings in the apps
 * list, and device fields are written only when they change. saveUser then coalesces a burst of
 * edits into one save 500 ms after the last.
 */
package com.syvatro.mypermissions.managers.user;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.parse.FindCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class UserManagerImplParse implements IUserModule {
    //region [ Constants ]
    private static final int MAX_SIMULTANEOUS_ACTIONS = 3;
    private static final int APP_STATUS_INSTALLED = 0;
    private static final int APP_STATUS_DISMISSED = 1;
    public static final String SERVER = "https://parse-server.example/parse";
    //endregion

    //region [ Members ]
    private ParseObject mUser;
    private ExecutorService mExecutor;
    /**
     * Bound to the constructing thread's Looper; retries and the debounce timer run there.
     */
    private Handler mHandler;
    /**
     * Last scheduled save, cancelled by the next saveUser call.
     */
    private Runnable mPendingSave;
    //endregion

    //region [ Constructor ]
    public UserManagerImplParse(Context context, String server) {
        // Configures the Parse SDK for the given server before any object here is created or
        // queried.
        Parse.initialize(new Parse.Configuration.Builder(context)
                .clientKey("YOUR_PARSE_CLIENT_KEY")
                .applicationId("YOUR_PARSE_APP_ID")
                .server(server).build());
        mHandler = new Handler();
        mExecutor = Executors.newFixedThreadPool(MAX_SIMULTANEOUS_ACTIONS);
    }
    //endregion

    //region [ IUserModule ]
    @Override
    public String init(String userId) {
        // With no stored id, a new UUID becomes the uid and the User is created in memory, so
        // mUser is already set when this returns.
        if (TextUtils.isEmpty(userId)) {
            userId = UUID.randomUUID().toString();

            mUser = new ParseObject("User");
            mUser.put("uid", userId);
            saveUser();
        } else {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("User");
            query.whereEqualTo("uid", userId);
            // In the lookup case the id is returned at once while mUser stays null until the
            // callback runs on a pool thread.
            final String uid = userId;
            mExecutor.execute(new GetAction(query, new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> parseObjects, ParseException e) {
                    // A failed query also passes null, so both an error and no match create a new
                    // User with the same uid.
                    if (parseObjects == null || parseObjects.isEmpty()) {
                        mUser = new ParseObject("User");
                        mUser.put("uid", uid);
                        saveUser();
                    } else {
                        // If several rows share the uid, the first is used.
                        mUser = parseObjects.get(0);
                    }
                }
            }));
        }

        return userId;
    }

    @Override
    public void ping() {
        // Retries every 1000 ms, without limit, until the lookup sets mUser.
        if (mUser == null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ping();
                }
            }, 1000);
        } else {
            // lastActive takes the device's current date.
            mUser.put("lastActive", new Date());
            saveUser();
        }
    }

    @Override
    public void sendAppInstall(final String service, final String app, final double riskLevel) {
        if (mUser == null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendAppInstall(service, app, riskLevel);
                }
            }, 1000);
        } else {
            // listAdd skips an app already listed for this service, so a repeated install keeps
            // the first detection time and risk level.
            listAdd("apps", new UserApp(app, service, riskLevel));
            saveUser();
        }
    }

    @Override
    public void sendAppUninstall(final String service, final String app, final boolean triggeredInApp) {
        if (mUser == null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendAppUninstall(service, app, triggeredInApp);
                }
            }, 1000);
        } else {
            // The entry is removed in every case and re-added with rt only when the uninstall
            // began in the app; otherwise the record is dropped. A save follows even when nothing
            // matched.
            UserApp ua = listRemove("apps", app, service);
            if (triggeredInApp && ua != null) {
                ua.markAsRemoved();
                listAdd("apps", ua);
            }
            saveUser();
        }
    }

    @Override
    public void sendAppTrust(final String service, final String app) {
        if (mUser == null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendAppTrust(service, app);
                }
            }, 1000);
        } else {
            // Trust stamps dt on an existing entry; an app never reported as installed is not
            // added.
            UserApp ua = listRemove("apps", app, service);
            if (ua != null) {
                ua.markAsDismissed();
                listAdd("apps", ua);
            }
            saveUser();
        }
    }

    @Override
    public void sendAppDistrust(final String service, final String app) {
    }

    @Override
    public void sendUserData(final UserData ud) {
        if (mUser == null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendUserData(ud);
                }
            }, 1000);
        } else {
            // Using |= instead of || evaluates every call, so each changed field is written before
            // the single save.
            boolean shouldSave = false;

            shouldSave |= updateUserData("country", ud.country);
            shouldSave |= updateUserData("city", ud.city);
            shouldSave |= updateUserData("osVersion", ud.osVersion);
            shouldSave |= updateUserData("model", ud.model);
            shouldSave |= updateUserData("os", ud.os);
            shouldSave |= updateUserData("appVersion", ud.appVersion);

            if (shouldSave) {
                saveUser();
            }
        }
    }
    //endregion

    //region [ Private Methods ]
    private boolean updateUserData(String key, String value) {
        // Null becomes an empty string; for example a null appVersion against a stored empty
        // string counts as unchanged and returns false.
        if (value == null) {
            value = "";
        }
        // A missing key reads as null and always counts as a change.
        String curr = mUser.getString(key);
        if (curr == null || !curr.equals(value)) {
            mUser.put(key, value);
            return true;
        }
        return false;
    }

    private UserApp listRemove(String name, String pkgName, String service) {
        // Entries are JSON strings; ones that fail to parse are skipped.
        List<String> list = mUser.getList(name);
        if (list != null) {
            for (String app : list) {
                try {
                    UserApp ua = new UserApp(new JSONObject(app));
                    if (ua.getPkgName().equals(pkgName) && ua.getService().equals(service)) {
                        // Returning right after the removal means the loop never continues over
                        // the changed list, and only the first match is removed.
                        list.remove(app);
                        mUser.put(name, list);
                        return ua;
                    }
                } catch (Exception ex) {
                }
            }
        }

        return null;
    }

    private void listAdd(String name, UserApp ua) {
        List<String> list = mUser.getList(name);
        if (list == null) {
            list = new ArrayList<>();
        }

        // Matching uses UserApp.equals; a match leaves both the list and the user untouched.
        for (String app : list) {
            try {
                UserApp old = new UserApp(new JSONObject(app));
                if (old.equals(ua)) {
                    return;
                }
            } catch (Exception ex) {
            }
        }

        // New entries are appended at the end.
        list.add(ua.toString());
        mUser.put(name, list);
    }

    /**
     * Debounce: each call cancels the pending save on mHandler, then saves 500 ms after the last
     * change.
     */
    private void saveUser() {
        // Only the pending save is dropped; retries posted by the 1 s waits above stay queued.
        mHandler.removeCallbacks(mPendingSave);
        // The runnable reads mUser when it fires, so the latest in-memory User is saved; an
        // install at 0 ms and a ping at 300 ms give one save at 800 ms.
        mPendingSave = new Runnable() {
            @Override
            public void run() {
                // The blocking network save runs on the pool, off mHandler's thread.
                mExecutor.submit(new SaveAction(mUser));
            }
        };
        mHandler.postDelayed(mPendingSave, 500);
    }
    //endregion

    //region [ Private Actions ]
    private class GetAction implements Runnable {
        private FindCallback<ParseObject> callback;
        private ParseQuery<ParseObject> query;

        public GetAction(ParseQuery<ParseObject> query, FindCallback<ParseObject> callback) {
            this.query = query;
            this.callback = callback;
        }

        /**
         * Runs the blocking find on the pool thread and calls back on that same thread, passing
         * null results plus the exception on failure.
         */
        @Override
        public void run() {
            try {
                List<ParseObject> results = query.find();
                if (callback != null) {
                    callback.done(results, null);
                }
            } catch (ParseException ex) {
                ex.printStackTrace();
                if (callback != null) {
                    callback.done(null, ex);
                }
            }
        }
    }

    private class CreateOrUpdateAction implements Runnable {
        private ParseQuery<ParseObject> query;
        private ParseObject object;
        private String checkKey;

        public CreateOrUpdateAction(ParseQuery<ParseObject> query, ParseObject object, String checkKey) {
            this.query = query;
            this.object = object;
            this.checkKey = checkKey;
        }

        /**
         * Saves the object when no row matches the query, or when the first match's checkKey value
         * differs from the object's.
         */
        @Override
        public void run() {
            try {
                List<ParseObject> results = query.find();
                if (results == null || results.isEmpty()) {
                    object.save();
                } else {
                    ParseObject created = results.get(0);
                    if (!created.get(checkKey).equals(object.get(checkKey))) {
                        object.save();
                    }
                }
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }
    }

    private class SaveAction implements Runnable {
        private ParseObject object;

        public SaveAction(ParseObject object) {
            this.object = object;
        }

        /**
         * Blocking save; a failure is printed and is not retried here.
         */
        @Override
        public void run() {
            try {
                object.save();
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }
    }
    //endregion
}
