/* Stand-in for Google Analytics' install-referrer receiver from play-services (not served by Maven Central): logs the referrer, nothing else. */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("GoogleAnalytics", "campaign referrer: " + intent.getStringExtra("referrer"));
    }
}
