/*
 * Builds Android send intents for support email and for sharing, and assembles a plain-text report
 * of app and device details to include in such mails. ShareBuilder and its text-only subclass
 * collect share fields through setters and turn them into a chooser intent. openShareMenu defers
 * starting that chooser to an activity handed over through the base manager. sendEmail opens an
 * email chooser from the given activity, adding attachments when supplied. Both getInfoText
 * variants read the app version and Build values, then add text from an optional ExtraEmailInfo
 * provider set through setExtraEmailInfo.
 */
package com.syvatro.core.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.syvatro.core.ui.ActivityStackAction;
import com.syvatro.core.ui.BaseActivity;
import com.syvatro.core.ui.BaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Feedback manager helps to sending mails to support and geting info for
 * support. It also function to display menu for shareing app and parts of it
 * with other apps.
 */
public class FeedbackManager extends BaseManager {

    /**
     * Mutable holder for share fields. Setters that return the builder can be chained, while
     * setMediaUri and setMimeType return nothing. The intent is built only when getShareIntent
     * runs, from whatever the fields hold at that moment.
     */
    public static class ShareBuilder {

        /**
         * Package-private so TextShareBuilder reads them directly. Each stays null until its
         * setter runs: a null subject is skipped, but a null regular message is still put as the
         * text extra.
         */
        String chooserTitle;
        String mimeType;
        String regularShareMessage;
        Uri mediaUri;
        String emailSubject;
        String twitterShareMessage;

        public ShareBuilder setChooserTitle(String chooserTitle) {
            this.chooserTitle = chooserTitle;
            return this;
        }

        public void setMediaUri(Uri mediaUri) {
            this.mediaUri = mediaUri;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        public ShareBuilder setEmailSubject(String emailSubject) {
            this.emailSubject = emailSubject;
            return this;
        }

        public ShareBuilder setTwitterShareMessage(String twitterShareMessage) {
            this.twitterShareMessage = twitterShareMessage;
            return this;
        }

        public ShareBuilder setRegularShareMessage(String shareMessage) {
            this.regularShareMessage = shareMessage;
            return this;
        }

        /**
         * Wraps one ACTION_SEND intent of the set MIME type in a system chooser titled
         * chooserTitle. The stream extra and read grant are added only when a media Uri is set, so
         * a text-only share carries no attachment.
         */
        public Intent getShareIntent(PackageManager pm) {
            List<LabeledIntent> intents = new ArrayList<LabeledIntent>();

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(mimeType);

            if (mediaUri != null) {

                // Add photo extra
                shareIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);

                // set read permission on photo
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // Add subject if necessary
            if (emailSubject != null) {
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            }

            // Add the caption.
            shareIntent.putExtra(Intent.EXTRA_TEXT, regularShareMessage);

            // window title
            return Intent.createChooser(shareIntent, chooserTitle);

        }
    }

    /**
     * Text-only variant that ignores mimeType and mediaUri and always sends a wildcard MIME type
     * with the subject and text. Its build method is final, so further subclasses cannot change
     * how the intent is made.
     */
    public static class TextShareBuilder extends ShareBuilder {

        @Override
        public final Intent getShareIntent(PackageManager pm) {

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("*/*");

            // Add subject if necessary
            if (emailSubject != null) {
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            }

            // Add the caption.
            shareIntent.putExtra(Intent.EXTRA_TEXT, regularShareMessage);

            // window title
            return Intent.createChooser(shareIntent, chooserTitle);
        }
    }

    /**
     * Provides extra infos, for sending with
     */
    public interface ExtraEmailInfo {
        /**
         * The result is appended to the end of either report. A null result appears there as the
         * text null.
         */
        String getExtraInfo();
    }

    /**
     * Optional provider read by both getInfoText methods; while it is null no extra text is added.
     */
    private ExtraEmailInfo extraEmailInfo;

    @Override
    public void init() {

    }

    /**
     * Sends email for support with attachments if necessary
     * 
     * @param activity
     *            - activity needed to start sending email
     * @param recipient
     *            - email adress
     * @param content
     *            - mail content
     * @param subject
     *            - mail subject
     * @param chooserTitle
     *            - chooser title
     * @param attachments
     */
    public void sendEmail(final Activity activity, final String recipient, final String content, final String subject,
            final String chooserTitle, Uri... attachments) {

        // Starts as a single-message intent with one recipient. The message/rfc822 type is what
        // the chooser matches handlers against.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });
        i.putExtra(Intent.EXTRA_TEXT, content);
        i.setType("message/rfc822");

        // Add attachments if necessary
        ArrayList<Uri> files = new ArrayList<Uri>();

        // A varargs parameter is null when a caller passes null explicitly, so it is checked
        // before copying into the list.
        if (attachments != null) {
            for (Uri attachement : attachments) {
                files.add(attachement);
            }
        }

        // With one or more attachments the action switches to ACTION_SEND_MULTIPLE and the Uris go
        // in as a list under EXTRA_STREAM, even for a single file; with none the intent stays
        // ACTION_SEND. Example: two Uris give a SEND_MULTIPLE intent whose stream list holds two
        // entries.
        if (files.size() > 0) {
            i.setAction(Intent.ACTION_SEND_MULTIPLE);
            if (!files.isEmpty()) {
                i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            }
        }
        // Launched for a result with request code 0, so the calling activity's onActivityResult
        // receives the chooser's return under that code.
        activity.startActivityForResult(Intent.createChooser(i, chooserTitle), 0);
    }

    /**
     * Starts activity with share menu
     * 
     * @param shareBuilder
     */
    public void openShareMenu(final ShareBuilder shareBuilder) {
        // The chooser is not started here. An ActivityStackAction is posted, and its execute
        // starts the intent on the BaseActivity it receives, building the intent only at that
        // moment.
        postActivityAction(new ActivityStackAction() {

            @Override
            public void execute(BaseActivity activity) {
                activity.startActivity(shareBuilder.getShareIntent(FeedbackManager.this.getPackageManager()));
            }
        });
    }

    /**
     * Gets info for user about application: phone, android version and app
     * version
     * 
     * @return
     */
    public String getInfoText() {

        // Each line is a label and value ending in a newline, led by one empty line, and a missing
        // package gives the version unknown. The Network line has no space after its colon and
        // shows null when getWifiName finds no connected network. Extra info follows the last line
        // with no separator.
        StringBuilder sb = new StringBuilder();
        Context ctx = getApplication();
        String appVersion;
        try {
            appVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            appVersion = "unknown";
        }
        String deviceName = Build.DEVICE;
        String modelName = Build.MODEL;
        // SDK_INT is the numeric API level, while the Android Version line below uses the RELEASE
        // string.
        String androidVersion = Integer.valueOf(Build.VERSION.SDK_INT).toString();

        sb.append("\nApp Version: ").append(appVersion).append("\n");
        sb.append("SDK Version: ").append(androidVersion).append("\n");
        sb.append("Code Name: ").append(Build.VERSION.CODENAME).append("\n");
        sb.append("Network:").append(getWifiName(getApplication())).append("\n");
        sb.append("Build Version Incremental: ").append(Build.VERSION.INCREMENTAL).append("\n");
        sb.append("Android Version: ").append(Build.VERSION.RELEASE).append("\n");
        sb.append("Android Device: ").append(deviceName).append("\n");
        sb.append("Android Model: ").append(modelName).append("\n");
        sb.append("Android Product: ").append(Build.PRODUCT).append("\n");
        if (null != extraEmailInfo) {
            sb.append(extraEmailInfo.getExtraInfo());
        }
        return sb.toString();

    }

    /**
     * Same as {@link FeedbackManager#getInfoText()} but with more information.
     * 
     * @param product
     * @param scriptVersion
     * @param bridgeVersion
     * @return
     */
    public String getInfoText(String product, String scriptVersion, String bridgeVersion) {

        // The builder starts empty and only wraps the formatted result.
        StringBuilder sb = new StringBuilder();
        Context ctx = getApplication();
        String appVersion;
        try {
            appVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            appVersion = "unknown";
        }

        String deviceName = Build.DEVICE;
        String modelName = Build.MODEL;
        String androidVersion = Integer.valueOf(Build.VERSION.SDK_INT).toString();
        // Seven %s slots, filled in order: app version, API level, device, model, product, trimmed
        // script version and bridge version. Unlike the other report it has no codename, network
        // or incremental build lines.
        String formatString = "MyPermissions app\u00a0version:" + " %s\nAndroid version:" + " %s\nDevice:" + " %s\nModel:" + " %s\nProduct:%s\nScript version:%s\nBridge version:%s\n";

        if (null != extraEmailInfo) {
            // Extra info is appended to the format string itself, with any '%' in it doubled so it
            // stays literal text.
            formatString += String.valueOf(extraEmailInfo.getExtraInfo()).replace("%", "%%");
        }

        // Only the last ten characters of scriptVersion are kept: a 14-character value gives
        // substring(4), its last ten, while a 6-character one gives Math.max(0, -4) = 0, the whole
        // string. scriptVersion must not be null, since its length is read.
        return sb.append(
                String.format(formatString, appVersion, androidVersion, deviceName, modelName, product,
                        scriptVersion.substring(Math.max(0, scriptVersion.length() - 10)), bridgeVersion)).toString();

    }

    /**
     * Gets wifi network name
     * 
     * @param ctx
     *            - context
     * @return
     */
    public String getWifiName(Context ctx) {
        // Returns the SSID only when Wi-Fi is on, connection info exists and the supplicant state
        // maps to CONNECTED or OBTAINING_IPADDR. In every other case, for example while
        // authenticating or scanning, it returns null.
        WifiManager wifiMan = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        if (wifiMan.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            if (wifiInfo != null) {
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                if ((state == NetworkInfo.DetailedState.CONNECTED)
                        || (state == NetworkInfo.DetailedState.OBTAINING_IPADDR)) {
                    return wifiInfo.getSSID();
                }
            }
        }
        return null;
    }

    /**
     * Sets extra email info - provider
     * 
     * @param extraInfo
     */
    public void setExtraEmailInfo(ExtraEmailInfo extraInfo) {
        // Replaces any earlier provider; passing null stops extra text from being added to later
        // reports.
        this.extraEmailInfo = extraInfo;
    }

}
