/* Stand-in for the Crashlytics crash-reporting kit (not served by Maven Central): only the members the app calls; reports go to android.util.Log. */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
