package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Fabric crash-reporting service, which no registry serves: it only notes which
 * kits the app starts and reports nothing.
 */
public class Fabric {

    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "stand-in, not started: " + kit.getClass().getName());
        }
    }
}
