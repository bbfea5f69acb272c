/* Stand-in for the Branch SDK's install-referrer receiver (not served by Maven Central): logs the referrer, nothing else. */
package io.branch.referral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Branch", "install referrer: " + intent.getStringExtra("referrer"));
    }
}
