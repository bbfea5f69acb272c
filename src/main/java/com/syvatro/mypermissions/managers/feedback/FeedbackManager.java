/*
 * Sends the user out of the app for store listings, feedback mail and sharing. Store links are
 * chosen by device manufacturer, with a web fallback when no store app can open them. Sharing
 * builds one targeted intent per app that accepts plain-text sends. It then posts an action
 * through the application so the chooser, or an error dialog when nothing can share, opens on the
 * current activity's UI thread. The rating dialog is opened the same way, and its rating handler
 * calls back into the store and feedback methods here.
 */
package com.syvatro.mypermissions.managers.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;

import com.syvatro.core.ActivityStackAction;
import com.syvatro.core.BaseManager;
import com.syvatro.core.ui.BaseActivity;
import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.managers.MyPreferencesManager;

import java.util.ArrayList;
import java.util.List;

public class FeedbackManager extends BaseManager {

    @Override
    protected void init() {}

    /**
     * A null activity falls back to the application context, which needs FLAG_ACTIVITY_NEW_TASK to
     * start an activity; a real activity passes no flags.
     */
    public void openApplicationInPlayStore(Activity activity) {
        if (activity != null) {
            openApplicationInPlayStore(activity, 0);
        } else {
            openApplicationInPlayStore(application, Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }

    /**
     * The manufacturer check is case-insensitive, so "Amazon" or "NOKIA" both switch the base URL
     * to the Amazon store page; every other device gets the market: scheme for the installed store
     * app.
     */
    private void openApplicationInPlayStore(Context context, int intentFlag) {
        String url = "market://details?id=";
        if (Build.MANUFACTURER.toLowerCase().equals("nokia")) {
            url = "http://www.amazon.com/gp/mas/dl/android?p=";
        }
        if (Build.MANUFACTURER.toLowerCase().equals("amazon")) {
            url = "http://www.amazon.com/gp/mas/dl/android?p=";
        }
        Intent rateNowIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url + context.getPackageName()));
        rateNowIntent.setFlags(intentFlag);
        try {
            context.startActivity(rateNowIntent);
        } catch (ActivityNotFoundException e) {
            // On Amazon devices a failed launch only toasts and logs. Every other device, Nokia
            // included, retries with the Play Store web page, and a second failure is just logged.
            if (Build.MANUFACTURER.toLowerCase().equals("amazon")) {
                toastLong("Could not find Amazon Store!");
                logError("Could not find Amazon Store!", e);
            } else {
                logError("Google Play-Store is not accessible", e);
                try {
                    Intent viewIntent = new Intent(
                            "android.intent.action.VIEW",
                            Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                    viewIntent.setFlags(intentFlag);
                    context.startActivity(viewIntent);
                } catch (ActivityNotFoundException f) {
                    logError("Google Play-Store is not accessible", f);
                }
            }
        }
    }

    /**
     * The mail body is getInfoText, so version and device details reach the feedback address. The
     * chooser lets the user pick any app that handles message/rfc822.
     */
    public void sendFeedback(Activity context) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@app.example" });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
        emailIntent.setType("message/rfc822");
        String extraInfo = getInfoText(context);
        emailIntent.putExtra(Intent.EXTRA_TEXT, extraInfo);
        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.SettingsScreen__SendFeedback)));
    }

    /**
     * Same mail flow as sendFeedback but to a different address, with a different subject and no
     * device info in the body.
     */
    public void suggestService(Activity context) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "suggest@app.example" });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Suggest a service");
        emailIntent.setType("message/rfc822");
        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.SercivePicker__SuggestService)));
    }

    public void openShareMenu() {
        openShareMenu(R.string.Share__Title, R.string.Share__BodyText);
    }

    /**
     * Both arguments are string resource ids; the share URL from preferences is formatted into the
     * body text.
     */
    public void openShareMenu(int shareSubject, int shareText) {
        openShareMenu(
                getString(shareSubject),
                getString(shareText, getManager(MyPreferencesManager.class).getShareUrl()));
    }

    /**
     * The probe intent only asks the package manager which apps handle text/plain sends. Its
     * extras never reach the targeted intents, which carry the caller's subject and text.
     */
    public void openShareMenu(String shareSubject, String shareText) {
        final List<Intent> targetShareIntents = new ArrayList<Intent>();
        Intent share = new Intent(Intent.ACTION_SEND);

        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "Awesome Quote!");
        share.putExtra(Intent.EXTRA_TEXT, "This is the text that will be shared. http://app.example");
        List<ResolveInfo> resInfos = application.getPackageManager().queryIntentActivities(share, 0);

        for (ResolveInfo resInfo : resInfos) {
            String packageName = resInfo.activityInfo.packageName;
            logInfo("Share service: " + packageName);
            Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
            targetedShareIntent.setType("text/plain");
            targetedShareIntent.setPackage(packageName);
            targetedShareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            // Package names containing "twitter" get the bare subject; all other apps get the
            // subject plus a blank line and the long addon string.
            if (packageName.contains("twitter")) {
                targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
            } else {
                targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject + "\n\n" + getString(R.string.Share_SubjectLongAddon));
            }
            targetShareIntents.add(targetedShareIntent);
        }

        // The intents are built on the calling thread. Starting the chooser is deferred to
        // whatever activity the application hands to the posted action, and it runs on that
        // activity's UI thread.
        application.postActivityAction(new ActivityStackAction() {

            @Override
            public void execute(final BaseActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!targetShareIntents.isEmpty()) {
                            // The first intent is removed to become the chooser's main target, and
                            // the remainder are added as extra initial intents. With three apps,
                            // one is the target and two are listed alongside it.
                            Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), getString(R.string.shareChooserTitle));
                            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[] {}));
                            activity.startActivity(chooserIntent);
                        } else {
                            // No app accepted the probe intent, so an OK-only dialog is shown
                            // instead of an empty chooser.
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(R.string.cannot_share).setMessage(R.string.unable_to_share_message).setPositiveButton(R.string.Text__OK, null).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Static, so it can run with any context. It returns a text block of app version and OS and
     * device build fields.
     */
    public static String getInfoText(Context context) {
        StringBuilder sb = new StringBuilder();

        String version = "unknown";
        // If the package lookup fails, the version stays "unknown" and the rest of the text is
        // still built.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;

        } catch (PackageManager.NameNotFoundException e) {
        }

        // The five leading newlines leave blank lines before the info block when it is used as a
        // mail body.
        sb.append("\n\n\n\n\nApp Version: " + version + "\n");

        sb.append("SDK Version: " + Integer.valueOf(Build.VERSION.SDK_INT).toString() + "\n");
        sb.append("Code Name: " + Build.VERSION.CODENAME + "\n");
        sb.append("Build Version Incremental: " + Build.VERSION.INCREMENTAL + "\n");
        sb.append("Release: " + Build.VERSION.RELEASE + "\n");

        sb.append("Device: " + Build.DEVICE + "\n");
        sb.append("Model: " + Build.MODEL + "\n");
        sb.append("Product: " + Build.PRODUCT + "\n");

        return sb.toString();
    }

    /**
     * The dialog is shown on the activity the application supplies, through that activity's
     * support fragment manager.
     */
    public void openRateDialog() {
        application.postActivityAction(new ActivityStackAction() {

            @Override
            public void execute(BaseActivity activity) {
                FragmentManager fm = activity.getSupportFragmentManager();
                RateMyAppDialog editNameDialog = new RateMyAppDialog();
                editNameDialog.show(fm, "dlg_edit_name");
            }
        });

    }
}
