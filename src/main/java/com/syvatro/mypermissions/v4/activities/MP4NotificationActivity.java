/*
 * Shows one notification screen per intent and finishes when none remain. The launching intent is
 * handled in onCreate, and intents that arrive while the activity exists are pushed onto
 * toProcess. A back press pops the most recent one into handleIntent, so queued notifications
 * appear in reverse order of arrival. When the stack is empty, processNextNotification sets
 * wasEmpty and finishes, and from then on onResume also pulls from the stack.
 */
package com.syvatro.mypermissions.v4.activities;

import android.content.Intent;
import android.os.Bundle;

import com.syvatro.core.R;
import com.syvatro.core.consts.IntentKeys;
import com.syvatro.mypermissions.core.MPBaseActivity;
import com.syvatro.mypermissions.v4.ui.notifications.FragmentV4_AppWithAlternatives;
import com.syvatro.mypermissions.v4.ui.notifications.FragmentV4_UninstallUnsafeApp;

import java.util.Stack;

public class MP4NotificationActivity extends MPBaseActivity implements IntentKeys {

    /**
     * Last in, first out: intents A then B are shown as B, then A.
     */
    Stack<Intent> toProcess = new Stack<>();
    /**
     * Only ever set to true, just before finish().
     */
    private boolean wasEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logInfo("Creating Notification Activity");

        overridePendingTransition(R.anim.v4_fade_in, R.anim.v4_fade_out);

        setContentView(R.layout.v4_notification_activity__root);

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // New intents are only queued here, not shown; they appear on a later back press or
        // resume.
        super.onNewIntent(intent);

        sendCrashlyticsLog("onNewIntent(Intent intent)");

        //queue the intent for later processing
        toProcess.push(intent);
    }

    /**
     * we show different screens according to the intent context
     */
    @Override
    protected void handleIntent(Intent intent) {
        // -1 stands for a missing extra.
        long appDbId = intent.getLongExtra("Key_AppDBId", -1),
             riskAppDbId = intent.getLongExtra("Key_RiskAppDbId", -1);

        sendCrashlyticsLog("handleIntent(appDbId:%d,riskAppDbId:%d)",
                appDbId, riskAppDbId);

        //a risk app id means a safer app was installed
        if (riskAppDbId != -1) {
             // With a risk app id, both ids go to the uninstall screen; otherwise the alternatives
             // screen opens for appDbId, even when that is -1.
             saferAppInstalledNotification(riskAppDbId, appDbId);
            return;
        }

        alternativeAppNotification(appDbId);

    }

    private void saferAppInstalledNotification(long riskAppDbId, long appDbId) {
        logInfo("Showing safer app installed notification");

        sendCrashlyticsLog("saferAppInstalledNotification(appDbId:%d,riskAppDbId:%d)",
                appDbId, riskAppDbId);
        FragmentV4_UninstallUnsafeApp fragment = new FragmentV4_UninstallUnsafeApp(riskAppDbId, appDbId);
        getFragmentController().addFragment(fragment,
                R.id.RootFrame, true, null);
    }

    private void alternativeAppNotification(long appDbId) {
        logInfo("Showing app with alternatives notification");
        sendCrashlyticsLog("alternativeAppNotification(appDbId:%d)", appDbId);
        FragmentV4_AppWithAlternatives fragment = new FragmentV4_AppWithAlternatives(appDbId);
        getFragmentController().addFragment(fragment,
                R.id.RootFrame, true, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Until the stack has once been found empty, resume leaves the current screen as it is.
        if (!wasEmpty) {
            return;
        }

        processNextNotification();
    }

    private void processNextNotification() {
        if (toProcess.size() == 0) {//no more notifications to process
            logInfo("No more notifications to process... finishing activity");
            sendCrashlyticsLog("No more notifications to process... finishing activity");
            wasEmpty = true;
            finish();
            return;
        }
        sendCrashlyticsLog("processNextNotification():" + toProcess.size());
        //handle the next intent on the stack
        handleIntent(toProcess.pop());
    }

    @Override
    protected void onPause() {
        // The fade transition is set before super.onPause, so leaving also fades.
        overridePendingTransition(R.anim.v4_fade_in, R.anim.v4_fade_out);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back never reaches super, so it pops no fragments; it shows the next queued notification
        // or finishes.
        sendCrashlyticsLog("onBackPressed()");
        //handle the next intent on the stack
        processNextNotification();
    }

}
