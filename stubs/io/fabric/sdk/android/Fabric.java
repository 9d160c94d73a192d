// Stand-in for Fabric (io.fabric.sdk.android), not served: it starts crash-reporting kits such as
// Crashlytics. Here it only logs the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    /**
     * Returns void; Fabric's with returns a Fabric.
     */
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "with " + kit.getClass().getName());
        }
    }
}
