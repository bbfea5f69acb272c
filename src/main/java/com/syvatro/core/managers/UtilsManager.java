/*
 * Device helpers built on the Application context: reading account emails, opening an app's system
 * details screen, opening links in a browser, and opening an app's store page. init picks the
 * AppStore from the device manufacturer and caches the DPI folder type, and every store link
 * depends on that choice. The browser and store methods launch from the given Activity when there
 * is one, and otherwise from the Application with FLAG_ACTIVITY_NEW_TASK. Failures there are
 * reported rather than thrown: browser failures through listener dispatch, store failures through
 * sendException.
 */
package com.syvatro.core.managers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Patterns;

import com.syvatro.core.consts.DPIFolder;
import com.syvatro.core.interfaces.CantOpenExternalActivityListener;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.ui.BaseManager;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Utils Manager
 */

public final class UtilsManager extends BaseManager
{
    private DPIFolder folderType;
    /**
     * Both fields are null until init runs; store drives every store link built below.
     */
    private AppStore store;

    private static final String SCHEME = "package";
    private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
    private static final String APP_PKG_NAME_22 = "pkg";
    private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
    private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";


    public UtilsManager()
    {

    }

    @Override
    public void init()
    {
        store = AppStore.getStore();
        folderType = DPIFolder.getFolderType(getApplication());
    }

    public final DPIFolder getFolderType()
    {
        return folderType;
    }

    /**
     * Returns distinct, lower-cased account names that match the platform email pattern. With
     * checkByType false the type filter is skipped and all accounts are considered; if no account
     * matches, the result is an empty array.
     */
    public final String[] getEmails(final String accountType, final boolean checkByType)
    {
        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        final AccountManager accountManager = AccountManager.get(getApplication());
        final Account[] accounts = accountManager.getAccounts();
        final ArrayList<String> emails = new ArrayList<String>();
        for (Account account : accounts)
        {
            if (account.type.equals(accountType) || !checkByType)
            {
                final String emailName = account.name.toLowerCase();
                // Lowercasing happens before the duplicate check, so two accounts whose names
                // differ only in letter case yield one entry.
                if (emailPattern.matcher(emailName).matches() && !emails.contains(emailName))
                {
                    emails.add(emailName);
                }
            }
        }
        return emails.toArray(new String[emails.size()]);
    }


    public final void openApplicationDetailsScreen()
    {
        // Uses the application context, so getApplicationDetailsIntent adds
        // FLAG_ACTIVITY_NEW_TASK.
        openApplicationDetailsScreen(getPackageName());
    }

    public final void openApplicationDetailsScreen(String packageName)
    {
        openApplicationDetailsScreen(getApplication(), packageName);
    }

    public final void openApplicationDetailsScreen(Context context, String packageName)
    {
        // Launch failures are not caught here, unlike the browser and store methods.
        context.startActivity(getApplicationDetailsIntent(context, packageName));
    }


    /**
     * Helper method to get the intent for the application details screen.
     * @param context The context to launch the intent
     * @param displayedPackageName The package name of the application you would like to display app details for
     * @return The intent associated with the correct app details screen
     */
    @NonNull
    public final Intent getApplicationDetailsIntent(Context context, String displayedPackageName)
    {
        Intent intent = new Intent();
        final int apiLevel = Build.VERSION.SDK_INT;
        // API 9 and above use the public settings action with a package-scheme URI; for example,
        // "com.example.app" becomes "package:com.example.app".
        if (apiLevel >= 9)
        { // above 2.3
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            final Uri uri = Uri.fromParts(SCHEME, displayedPackageName, null);
            intent.setData(uri);
        }
        else
        { // below 2.3
            // Older releases target the settings activity directly. API 8 reads the package from
            // the APP_PKG_NAME_22 extra key, and lower levels read it from APP_PKG_NAME_21.
            final String appPkgName = (apiLevel == 8 ? APP_PKG_NAME_22 : APP_PKG_NAME_21);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
            intent.putExtra(appPkgName, displayedPackageName);
        }

        // Starting an activity from the Application has no task to join, so a new task is
        // requested; an Activity context keeps the default flags.
        if (context instanceof Application)
        {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }

    //----------------------
    // Open External Pages
    //----------------------

    public void openExternalLinkInBrowser(Context context,final String link)
    {
        final Uri uriURL = Uri.parse(link);
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uriURL);
        try
        {
            // A null or non-Activity context falls back to the application context. That route
            // sets FLAG_ACTIVITY_NEW_TASK, since the application context has no task of its own.
            if (context != null && context instanceof Activity)
            {
                sendCrashlyticsLog("openExternalLinkInBrowser with activity:" + link);
                context.startActivity(intent);
            }
            else
            {
                sendCrashlyticsLog("openExternalLinkInBrowser with application:" + link);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplication().startActivity(intent);
            }
        }
        catch (Exception e)
        {
            // Any launch failure, such as no app able to show the link, is logged and passed with
            // the link to CantOpenExternalActivityListener implementations instead of propagating.
            sendCrashlyticsLog("openExternalLinkInBrowser:unable to open link:" + link);
            dispatchEvent(CantOpenExternalActivityListener.class,new Processor<CantOpenExternalActivityListener>(){
                @Override
                public void process(CantOpenExternalActivityListener instance)
                {
                    instance.cantOpenExternalActivity(link);
                }
            });
        }
    }

    /**
     * Each store holds a base URL, a beta URL, and the store app's package and activity. The last
     * three are null for Amazon.
     */
    public enum AppStore
    {
        GooglePlay("https://play.google.com/store/apps/details?id=",
                "https://play.google.com/apps/testing/", "com.android.vending",
                "com.google.android.finsky.activities.MainActivity"),
        Amazon("http://www.amazon.com/gp/mas/dl/android?p=", null, null, null);

        private final String baseUrl;
        private final String betaUrl;
        private final String storePackageName;
        private final String storeActivityName;

        AppStore(String baseUrl, String betaUrl, String storePackageName, String storeActivityName)
        {
            this.baseUrl = baseUrl;
            this.storePackageName = storePackageName;
            this.storeActivityName = storeActivityName;
            this.betaUrl = betaUrl;
        }

        public static AppStore getStore()
        {
            // The manufacturer is compared case-insensitively, and every other manufacturer gets
            // GooglePlay.
            if (Build.MANUFACTURER.toLowerCase().equals("amazon"))
            {
                return Amazon;
            }
            else
            {
                return GooglePlay;
            }
        }

        // link to the public beta of the application
        public String getBetaLink(String packageName)
        {
            return betaUrl + packageName;
        }

        /**
         * With data, the four campaign values are joined and passed through Uri.encode, which
         * escapes '=' and '&', so the whole referrer stays one query value. For example, source s
         * and medium m give "utm_source%3Ds%26utm_medium%3Dm…" after "&referrer=". A null field
         * becomes the text "null".
         */
        public String getPathToApp(String packageName, CampaignData data)
        {
            // if there is no data return a core link
            if (data == null)
                return baseUrl + packageName;

            // build the extended link with metadata
            String dataStr =
                    Uri.encode("utm_source=" + data.source + "&utm_medium=" + data.medium +
                            "&utm_content=" + data.content + "&utm_campaign=" + data.name);

            return baseUrl + packageName + "&referrer=" + dataStr;
        }


        public ComponentName getComponentName()
        {
            // Returns null unless both parts are present, which leaves the store intent unpinned
            // so the system resolves the URL by itself.
            if (storePackageName != null && storeActivityName != null)
                return new ComponentName(storePackageName, storeActivityName);
            return null;
        }
    }

    /**
     * Immutable campaign values, read only by getPathToApp to build the referrer.
     */
    public final static class CampaignData
    {
        final String  name;
        final String content;
        final String source;
        final String medium;

        public CampaignData(String name, String content, String source, String medium)
        {
            this.name = name;
            this.content = content;
            this.source = source;
            this.medium = medium;
        }
    }

    public void openApplicationInPlayStore(Context context, final String appPackageName)
    {
        openApplicationInPlayStore(context, appPackageName, null);
    }

    public void openApplicationInPlayStore(Context context, final String appPackageName, final CampaignData campaignData)
    {

        // An Activity launches with no extra flags; any other context, null included, is replaced
        // by the Application with FLAG_ACTIVITY_NEW_TASK.
        if (context != null && context instanceof Activity)
        {
            openApplicationInPlayStore(appPackageName, context, campaignData, 0);
        }
        else
        {
            openApplicationInPlayStore(appPackageName, getApplication(), campaignData, Intent.FLAG_ACTIVITY_NEW_TASK);

        }
    }

    private void openApplicationInPlayStore(final String appPackageName, Context context, final CampaignData campaignData, int flag)
    {
        final Uri uriURL = Uri.parse(store.getPathToApp(appPackageName, campaignData));
        final Intent intent = new Intent(Intent.ACTION_VIEW, uriURL);

        ComponentName cm = store.getComponentName();
        // Pinning the component makes the link open in the store app rather than in whatever else
        // handles the URL.
        if (cm != null)
            intent.setComponent(cm);

        // setFlags replaces all flags, so a flag of 0 leaves the intent with none.
        intent.setFlags(flag);

        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            // Reports the link and the pinned component that failed, non-fatally, before retrying.
            sendException("Bad Store Link: " + uriURL.toString() + " activity: " + store.storePackageName +
                    "/" + store.storeActivityName, e, false);

            // retry without forcing the store component
            final Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, uriURL);
            // The retry keeps the same URI and flag as the first attempt.
            fallbackIntent.setFlags(flag);

            try
            {
                context.startActivity(fallbackIntent);
            }
            catch (ActivityNotFoundException ex)
            {
                // A second failure is only reported and nothing reaches the caller; exception
                // types other than ActivityNotFoundException are not caught at either attempt.
                sendException("Bad Store Link: " + uriURL.toString(), ex, false);
            }
        }
    }
}
