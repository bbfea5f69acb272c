/* Stand-in for the Fabric SDK entry point (not served by Maven Central): with() records the kits and does nothing else. */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static final List<Object> kits = new ArrayList<>();

    /**
     * Starts no kit, unlike the SDK, which initializes them.
     */
    public static void with(Context context, Object... kits) {
        Fabric.kits.addAll(Arrays.asList(kits));
    }
}
