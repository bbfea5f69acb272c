/* Stand-in for GoogleCloudMessaging from play-services GCM (not served by Maven Central): register() returns a
   registration id generated locally; no network. */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * Ignores senderIds and never throws, while the library throws IOException when registration
     * fails.
     */
    public String register(String... senderIds) throws IOException {
        return "local-" + UUID.randomUUID().toString();
    }
}
