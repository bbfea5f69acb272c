/*
 * Keeps translated display names for permissions, per language, and opens the system app-details
 * screen so the user can edit a package's permissions. resolveLanguageTranslation looks for
 * translations in three places in turn: the in-memory map, then the stored preference string for
 * the language, then a download from the URL mapped to that language. A successful download is
 * written to storage first and then parsed through the storage path, so it lands in both caches.
 * When no URL exists or the download fails, an empty fallback instance is used. init must run
 * before any other call, because it sets the preferences manager, the URL map and the
 * floating-window guide that every other path reads.
 */
package com.syvatro.mypermissions.managers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.syvatro.core.R;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.managers.LocaleManager;
import com.syvatro.core.ui.BaseManager;
import com.syvatro.core.ui.MiniCyBuilder;
import com.syvatro.mypermissions.managers.httpManager.HttpManager;
import com.syvatro.mypermissions.managers.httpManager.HttpRequest;
import com.syvatro.mypermissions.managers.httpManager.HttpResponseListener;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.utils.ActivityChangeChecker;
import com.syvatro.mypermissions.v4.customViews.AndroidPermissionsFloatingWindow;
import com.syvatro.mypermissions.v4.customViews.AndroidSettingsFloatingWindow;
import com.syvatro.mypermissions.v4.managers.serverApi.ServicesResponseListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PermissionsManager extends BaseManager {

    /**
     * Returned when no URL is found or the download fails. Its maps are empty, so
     * getPermissionsTranslation on it always title-cases the raw permission name, for Android as
     * well.
     */
    private final PermissionsTranslations fallbackTranslations = new PermissionsTranslations();

    /**
     * Memory cache keyed by language.getLocaleString(). Only fetchPermissionsStorage fills it;
     * clearCache and processPermissionsUpdates empty it.
     */
    private HashMap<String, PermissionsTranslations> translationsMap = new HashMap<>();

    /**
     * Maps locale strings to download URLs. Loaded from preferences in init and replaced by
     * processPermissionsUpdates.
     */
    private HashMap<String, ServicesResponseListener.UrlToCache> translationsUrls;

    private V4_PreferencesManager preferencesManager;

    private List<PermissionEditableDevice> permissionEditableDevices;
    private FloatingWindowGuide floatingWindowGuide;

    @Override
    protected void init() {
        // The order matters: preferencesManager must exist before the URL map is read, and both
        // must be set before fetchLanguagesTranslations reaches storage and translationsUrls.
        preferencesManager = getManager(V4_PreferencesManager.class);
        translationsUrls = preferencesManager.permissionsMapping.get();
        floatingWindowGuide = new FloatingWindowGuide();

        fetchLanguagesTranslations();
        fetchPermissionEditableDevices();
    }

    public void clearCache() {
        translationsMap.clear();
        preferencesManager.dropPreferences(V4_PreferencesManager.PreferencesType.Permissions);
    }

    public void processPermissionsUpdates(ServicesResponseListener.ServerServicesDataBean data) {
        // Both caches are cleared before the URL map is swapped, so translations fetched under the
        // old mapping are not served. The new map is then persisted and resolution is started
        // again.
        translationsMap.clear();
        preferencesManager.dropPreferences(V4_PreferencesManager.PreferencesType.Permissions);
        translationsUrls = data.getLanguages();
        preferencesManager.permissionsMapping.set(translationsUrls);
        fetchLanguagesTranslations();
    }

    /**
     * Resolves the translations for the current language ahead of their use.
     */
    public final void fetchLanguagesTranslations() {
        // The listener does nothing on purpose: the call exists only so the resolution chain fills
        // the memory and storage caches for the current language.
        resolveLanguageTranslation(new Processor<PermissionsTranslations>() {
            @Override
            public void process(PermissionsTranslations result) {
            }
        });
    }

    /**
     * Matched by substring in isEditablePermission, so a full name such as
     * "android.permission.CAMERA" counts as editable.
     */
    private static final String[] editablePermissions = {"READ_CALENDAR", "WRITE_CALENDAR", "CAMERA", "READ_CONTACTS", "WRITE_CONTACTS"
            , "GET_ACCOUNTS", "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION", "RECORD_AUDIO", "READ_PHONE_STATE"
            , "CALL_PHONE", "READ_CALL_LOG", "WRITE_CALL_LOG", "ADD_VOICEMAIL", "USE_SIP", "PROCESS_OUTGOING_CALLS"
            , "BODY_SENSORS", "SEND_SMS", "RECEIVE_SMS", "READ_SMS", "RECEIVE_WAP_PUSH", "RECEIVE_MMS"
            , "READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE"};

    /**
     * A device entry: model and SDK version identify it, and btnPos holds a two-number screen
     * position that stays {0, 0} unless parsing succeeds.
     */
    private class PermissionEditableDevice {
        public String model;
        public int version;
        public int[] btnPos;

        public PermissionEditableDevice(JSONObject object) {
            model = object.optString("model");
            version = object.optInt("version");
            btnPos = new int[2];

            String btnPosStr = object.optString("btnPos");
            // optString returns "" for a missing key. "".split(",") gives one element, so btnPos
            // stays {0, 0}. A value such as "120,840" becomes {120, 840}, and a non-numeric part
            // makes parseInt throw out of the constructor.
            if (btnPosStr != null) {
                String[] btnPosS = btnPosStr.split(",");
                if (2 == btnPosS.length) {
                    btnPos[0] = Integer.parseInt(btnPosS[0]);
                    btnPos[1] = Integer.parseInt(btnPosS[1]);
                }
            }
        }
    }

    /**
     * Holds the overlay windows and the activity watcher between showPermissionSettingsActivity
     * and handleReturnFromAndroidSettings, which releases them.
     */
    private class FloatingWindowGuide {
        private AndroidSettingsFloatingWindow androidSettingsFloatingWindow;
        private AndroidPermissionsFloatingWindow androidPermissionsFloatingWindow;
        private ActivityChangeChecker activityChangeChecker;

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public FloatingWindowGuide() {

        }

        public void showPermissionSettingsActivity(final Activity activity, final String pkgName, int[] btnPos) {
            try {

                // Opens the system details screen for pkgName. NO_HISTORY keeps that screen off
                // the back stack once the user leaves it, and overridePendingTransition(0, 0)
                // turns off the switch animation.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.setData(Uri.fromParts("package", pkgName, null));
                activity.startActivity(intent);
                activity.overridePendingTransition(0, 0);

                sendView("/v4/PM/AppDetails/Edit/Setting");
                // With no button position the guide is only a toast. It is posted 500 ms later so
                // that it appears over the settings screen. If the label lookup fails, appName
                // stays empty and the toast still shows.
                if (btnPos == null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String appName = "";
                            try {
                                ApplicationInfo ai = getPackageManager().getApplicationInfo(pkgName, 0);
                                appName = getPackageManager().getApplicationLabel(ai).toString();
                            } catch (final Exception e) {
                            }
                            String message = getString(R.string.V4_PermissionEditToast, appName);
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

                        }
                    }, 500);
                } else {

                    // With a position, an overlay is drawn at btnPos; tapping it opens a second
                    // overlay meant for the permissions screen.
                    androidSettingsFloatingWindow = new AndroidSettingsFloatingWindow(
                            activity, pkgName, btnPos, new AndroidSettingsFloatingWindow.OnPermissionsButtonClickedListener() {
                        @Override
                        public void onPermissionsButtonClicked() {
                            sendView("/v4/PM/AppDetails/Edit/Permissions");
                            androidPermissionsFloatingWindow = new AndroidPermissionsFloatingWindow(
                                    activity, pkgName);
                            androidPermissionsFloatingWindow.show();
                        }
                    });
                    androidSettingsFloatingWindow.show();
                    // Watches foreground activity changes so that each overlay is hidden once the
                    // user leaves the screen it belongs to.
                    activityChangeChecker = new ActivityChangeChecker(activity,
                            new ActivityChangeChecker.OnActivityChangedListener() {
                                String lastActivityName;

                                @TargetApi(21)
                                @Override
                                public void onActivityChanged(String lastStackActivity, String activityName) {
                                    logVerbose(lastStackActivity + " - " + activityName + " - last:" + lastActivityName);
                                    // Compares against the previous activity, not the new one:
                                    // leaving ManagePermissionsActivity hides the permissions
                                    // overlay, and leaving InstalledAppDetails hides the settings
                                    // overlay. At most one branch runs per change, and nothing is
                                    // hidden on the first callback because lastActivityName starts
                                    // null.
                                    if (androidPermissionsFloatingWindow != null && lastActivityName != null && lastActivityName.contains("ManagePermissionsActivity")) {
                                        androidPermissionsFloatingWindow.hide();
                                        androidPermissionsFloatingWindow = null;
                                    } else if (androidSettingsFloatingWindow != null && lastActivityName != null && lastActivityName.contains("InstalledAppDetails")) {
                                        sendView("/v4/PM/AppDetails/Edit/Close");
                                        androidSettingsFloatingWindow.hide();
                                        androidSettingsFloatingWindow = null;
                                    }

                                    // Recorded after the checks so the next change is compared
                                    // with this activity.
                                    lastActivityName = activityName;
                                }
                            });
                    activityChangeChecker.start();
                }
            } catch (final Exception e) {
                logVerbose(e.getMessage());
            }
        }


        /**
         * Each piece is checked for null and then cleared, so calling this twice, or before any
         * guide was shown, does nothing harmful.
         */
        public void handleReturnFromAndroidSettings() {
            if (androidSettingsFloatingWindow != null) {
                androidSettingsFloatingWindow.hide();
                androidSettingsFloatingWindow = null;
            }

            if (androidPermissionsFloatingWindow != null) {
                androidPermissionsFloatingWindow.hide();
                androidPermissionsFloatingWindow = null;
            }

            if (activityChangeChecker != null) {
                activityChangeChecker.cancel();
                activityChangeChecker = null;
            }
        }
    }

    public void showPermissionSettingsActivity(final Activity activity, final String pkgName) {
        // Always passes a null position, so this public path shows the toast guide and never the
        // overlays.
        floatingWindowGuide.showPermissionSettingsActivity(activity, pkgName, null);
    }

    public boolean canEditPermissionsForPackage(String pkgName) {
        // The result depends only on the SDK level: true on API 23 and above for any package name.
        return Build.VERSION.SDK_INT >= 23;
    }


    /**
     * Returns true if the permission name contains one of the editable permissions.
     *
     * @param permission name of the permission
     * @return whether the permission can be edited
     */
    public boolean isEditablePermission(String permission) {

        // Returns on the first fragment contained in the name. A null permission throws
        // NullPointerException.
        for (String perm : editablePermissions) {
            if (permission.contains(perm)) {
                return true;
            }
        }
        return false;
    }

    public void handleReturnFromAndroidSettings() {
        floatingWindowGuide.handleReturnFromAndroidSettings();
    }

    private PermissionEditableDevice getPermissionEditableDevice() {
        logVerbose("getPermissionEditableDevice:" + Build.MODEL + "," + Build.VERSION.SDK_INT);
        // Returns the first entry whose model equals Build.MODEL and whose version equals SDK_INT,
        // or null.
        for (PermissionEditableDevice permissionEditableDevice : permissionEditableDevices) {
            if (permissionEditableDevice.model.equals(Build.MODEL) && permissionEditableDevice.version == Build.VERSION.SDK_INT) {
                return permissionEditableDevice;
            }
        }
        return null;
    }

    public PermissionsTranslations getTranslations() {
        // Reads only the memory cache, so the result is null until resolution has parsed
        // translations for the current language.
        return fetchPermissionsFromMemCache(getManager(LocaleManager.class).getCurrentLanguage());
    }

    /**
     * This will resolve the permissions mapping (mem -> storage -> server)
     * Steps for resolving it:
     * 1. fetch from mem cache
     * 2. fetch from shared preferences
     * 3. fetch from server
     * - note that if not exists translation or error occured -> fallback to English
     *
     * @param listener the callback
     */
    public final void resolveLanguageTranslation(Processor<PermissionsTranslations> listener) {
        // Memory and storage hits call the listener synchronously. The server path calls it later
        // from the HTTP callback, or at once with the fallback when there is no URL.
        LocaleManager.LanguageLocale language = getManager(LocaleManager.class).getCurrentLanguage();

        PermissionsTranslations translations;


        translations = fetchPermissionsFromMemCache(language);
        if (translations != null) {

            listener.process(translations);
            return;
        }

        // A storage hit also puts the parsed translations into the memory cache, so the next
        // lookup stops at the first step.
        translations = fetchPermissionsStorage(language);
        if (translations != null) {

            listener.process(translations);
            return;
        }

        fetchPermissionsFromServer(listener);
    }


    private PermissionsTranslations fetchPermissionsFromMemCache(LocaleManager.LanguageLocale language) {
        String identifier = language.getLocaleString();
        PermissionsTranslations permissionsTranslations = translationsMap.get(identifier);

        return translationsMap.get(language.getLocaleString());
    }

    private PermissionsTranslations fetchPermissionsStorage(LocaleManager.LanguageLocale language) {
        String stringTranslations = getTranslationFromStorage(language);
        if (stringTranslations == null) return null;
        sendCrashlyticsLog("permissionsFromStorage:" + stringTranslations);
        PermissionsTranslations translations = null;
        // If the stored string cannot be parsed, the failure is reported and the entry is deleted
        // so the next resolve downloads it again. The method then returns null.
        try {
            translations = convertStringToTranslation(stringTranslations);
            translationsMap.put(language.getLocaleString(), translations);
        } catch (Exception e) {
            sendException("permissionsFromStorage:" + stringTranslations, e, false);
            removeTranslationsFromStorage(language);
        }

        return translations;

    }

    private String getTranslationFromStorage(LocaleManager.LanguageLocale language) {
        // The key is "PermissionsTranslations-" plus the locale string, in the Permissions
        // preference group with a null default, so a missing entry reads as null.
        String locale = getPermissionsKeyForLanguage(language);
        V4_PreferencesManager.StringPreference stringPreference
                = preferencesManager.new StringPreference(locale, null,
                V4_PreferencesManager.PreferencesType.Permissions);

        return stringPreference.get();
    }

    private void storeTranslationsInStorage(String value, LocaleManager.LanguageLocale language) {
        String locale = getPermissionsKeyForLanguage(language);
        V4_PreferencesManager.StringPreference stringPreference
                = preferencesManager.new StringPreference(locale, null,
                V4_PreferencesManager.PreferencesType.Permissions);
        stringPreference.set(value);
    }

    private void removeTranslationsFromStorage(LocaleManager.LanguageLocale language) {
        {
            String locale = getPermissionsKeyForLanguage(language);
            V4_PreferencesManager.StringPreference stringPreference
                    = preferencesManager.new StringPreference(locale, null,
                    V4_PreferencesManager.PreferencesType.Permissions);
            stringPreference.delete();
        }
    }

    private void fetchPermissionsFromServer(final Processor<PermissionsTranslations> listener) {
        final LocaleManager.LanguageLocale language;
        // The language is read again here instead of being passed in; it is captured as final so
        // the async callback stores the body under the same language.
        language = getManager(LocaleManager.class).getCurrentLanguage();

        ServicesResponseListener.UrlToCache urlToCacheFromLanguage = getUrlToCacheFromLanguage(language);
        // Tries the current language's locale variants first, then English. If neither has a URL,
        // the fallback is delivered. The log is sent only when the map is non-empty, because an
        // empty map just means no mapping has arrived yet.
        if (urlToCacheFromLanguage == null) {
            urlToCacheFromLanguage = getUrlToCacheFromLanguage(LocaleManager.LanguageLocale.English);
        }
        if (urlToCacheFromLanguage == null) {
            if (translationsUrls.size() != 0) {
                sendView("BUG-Could not find translation for language: " + language + " and " + LocaleManager.LanguageLocale.English);
            }

            listener.process(fallbackTranslations);
            return;
        }


        HttpRequest request = new HttpRequest();
        request.setUrl(urlToCacheFromLanguage.getUrl());
        request.setMethod("GET");
        getManager(HttpManager.class).executeRequestAsync(request, new HttpResponseListener<String>(String.class) {
            @Override
            public void onRequestCompleted(String content) {
                // The body is stored and then parsed through the storage path. If parsing fails,
                // the stored copy is removed and the listener receives null.
                storeTranslationsInStorage(content, language);
                PermissionsTranslations translations = fetchPermissionsStorage(language);
                listener.process(translations);
            }

            @Override
            public void onError(HttpRequest request) {
                // The listener gets the fallback before the base error handling runs.
                listener.process(fallbackTranslations);
                super.onError(request);
            }
        });
    }

    private ServicesResponseListener.UrlToCache getUrlToCacheFromLanguage(LocaleManager.LanguageLocale language) {
        // Returns the URL for the first locale string, in the order getLocalStringPossibilities
        // gives, that has a mapping.
        for (String locale : language.getLocalStringPossibilities()) {
            ServicesResponseListener.UrlToCache urlToCache = translationsUrls.get(locale);
            if (urlToCache != null) {
                return urlToCache;
            }
        }
        return null;
    }

    private void fetchPermissionEditableDevices() {
        // The list is always empty, so getPermissionEditableDevice returns null on every device.
        permissionEditableDevices = new ArrayList<>();
    }

    private String getPermissionsKeyForLanguage(LocaleManager.LanguageLocale language) {
        return "PermissionsTranslations-" + language.getLocaleString();
    }

    private PermissionsTranslations convertStringToTranslation(String translations) {
        sendCrashlyticsLog("converting translations:%s", translations == null ? "" : translations);
        PermissionsTranslations result;

        // Gson returns null for a null string, and throws on malformed JSON;
        // fetchPermissionsStorage catches that exception.
        result = getGson().fromJson(translations, PermissionsTranslations.class);

        return result;
    }

    /**
     * services maps a ServiceType key to that service's permission-to-text map; groups maps a
     * group key to its name and description.
     */
    public static class PermissionsTranslations {
        private static final Type servicesType = new TypeToken<HashMap<String, ServiceTranslations>>() {
        }.getType();
        private static final Type groupsType = new TypeToken<HashMap<String, PermissionsCategoryTranslation>>() {
        }.getType();

        private HashMap<String, ServiceTranslations> services = new HashMap<>();
        private HashMap<String, PermissionsCategoryTranslation> groups = new HashMap<>();


        /**
         * Used by Deserializer. Expects a JSON object whose "services" and "groups" members are
         * objects.
         */
        public PermissionsTranslations(JsonElement json, JsonDeserializationContext context) {
            JsonObject jsonObject = (JsonObject) json;

            services = context.deserialize(jsonObject.getAsJsonObject("services"), servicesType);
            groups = context.deserialize(jsonObject.getAsJsonObject("groups"), groupsType);
        }

        /**
         * Used for the empty fallback instance, whose maps stay empty.
         */
        private PermissionsTranslations() {
        }

        /**
         * Examples: if the service key is absent, "READ_SMS" becomes "READ SMS". A stored text
         * "lire sms" becomes "Lire sms". A permission missing from the Android map returns null,
         * while for other services it falls back to the title-cased raw name.
         */
        public String getPermissionsTranslation(ServiceType serviceType, String permission) {
            final ServiceTranslations translations = services.get(serviceType.getKey());
            if (translations == null) {// if we do not contain the JSON service as well
                return makeTitleCase(permission.replace("_", " "));
            }
            String result = translations.get(permission);
            if (result != null) {
                return makeTitleCase(result);

            }
            if (serviceType == ServiceType.Android) return null;
            return makeTitleCase(permission.replace("_", " "));

        }

        private String makeTitleCase(String input) {
            // Trims the input and upper-cases only the first character, using the current
            // language's locale; the rest is kept as is. An input that is empty after trimming
            // makes charAt throw.
            String translation = input.trim();
            return translation.toUpperCase(MiniCyBuilder.getInstance().getManager(LocaleManager.class).getCurrentLanguage().getLocale()).charAt(0) + translation.substring(1);
        }

        /**
         * Sends Gson parsing to the JSON constructor; it takes effect only where it is registered
         * on the Gson instance.
         */
        public static class Deserializer implements JsonDeserializer<PermissionsTranslations> {

            @Override
            public PermissionsTranslations deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

                return new PermissionsTranslations(json, context);
            }

        }
    }

    /**
     * Name and description of one permission group, filled from the "groups" JSON.
     */
    private static class PermissionsCategoryTranslation {
        private String name;
        private String description;
    }

    /**
     * Permission name to translated text for one service.
     */
    private static class ServiceTranslations extends HashMap<String, String> {


    }

}
